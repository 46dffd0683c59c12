/*
 * Checks photo transfer between two simulated phones. Each test writes a photo under the manager's
 * DCIM folder with a media row, sends it, then delivers the packet and the file bytes to a
 * receiving manager. The tests cover arrival with title, description and date, keeping a different
 * local file of the same name, an album name that climbs out of DCIM, and a stale row for a
 * missing file.
 */
package com.zenlerio.jio.jiocore.managers;

import android.provider.MediaStore.Images;

import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;

public class JioPhotoManagerTest extends TwoPhones {

    /** The phone's DCIM folder, as JioPhotoManager keeps it. */
    private static File dcim() {
        return appFolder(JioPhotoManager.class, "dcimDirectory");
    }

    private File oldPhone(String path) throws Exception {
        TableProvider.at("media");
        File photo = file(dcim(), path, "jpeg");
        app.getContentResolver().insert(Images.Media.EXTERNAL_CONTENT_URI, values("_data", photo, "_display_name", photo.getName(),
                "title", "Beach", "description", "sunny", "datetaken", 123));
        return photo;
    }

    @Test
    public void photoArrivesInItsAlbumWithItsDetails() throws Exception {
        File photo = oldPhone("Camera/a.jpg");
        // One photo of 4 bytes, which is the length of jpeg; a file event with the same size
        // follows.
        assertEquals("count 13 1 4", sendFiles(new JioPhotoManager()));
        assertEquals("file 13 4", events.await("file 13"));
        assertEquals("done 13 0", events.await("done 13"));

        TableProvider.at("media");
        photo.delete();
        receiver(new JioPhotoManager(), 1);
        wire.deliver();
        assertEquals(photo, wire.arrive(photo.getPath(), "jpeg".getBytes()));
        assertEquals("jpeg", new String(Files.readAllBytes(photo.toPath())));
        assertEquals(photo + "|Beach|sunny|123", rows(Images.Media.EXTERNAL_CONTENT_URI, null, "_data", "title", "description", "datetaken"));
        assertEquals("done 13 0", received.await("done 13"));
    }

    @Test
    public void aDifferentPhotoOfTheSameNameIsKept() throws Exception {
        File photo = oldPhone("Camera/b.jpg");
        sendFiles(new JioPhotoManager());
        TableProvider.at("media");
        // The new phone already holds different content at the same path, so the arrival must not
        // overwrite it.
        Files.write(photo.toPath(), "mine!".getBytes());
        receiver(new JioPhotoManager(), 1);
        wire.deliver();
        File got = wire.arrive(photo.getPath(), "jpeg".getBytes());
        // The arrival is renamed with a tilde before the extension, so b.jpg becomes b~.jpg.
        assertEquals(new File(photo.getParent(), "b~.jpg"), got);
        assertEquals("jpeg", new String(Files.readAllBytes(got.toPath())));
        assertEquals("mine!", new String(Files.readAllBytes(photo.toPath())));
    }

    @Test
    public void anAlbumOutsideDcimLandsInDcim() throws Exception {
        File photo = oldPhone("Camera/c.jpg");
        sendFiles(new JioPhotoManager());
        JSONObject batch = wire.sent.get(0);
        // The album name in the delivered packet is changed to one with parent steps; the file
        // must still land directly in DCIM.
        batch.getJSONArray("data.array").getJSONObject(0).put("album.name", "../../x");
        receiver(new JioPhotoManager(), 1);
        wire.deliver();
        File got = wire.arrive(photo.getPath(), "jpeg".getBytes());
        assertEquals(new File(dcim(), "c.jpg"), got);
    }

    @Test
    public void aStaleLastRowDoesNotHoldBackTheOtherPhotosDetails() throws Exception {
        File photo = oldPhone("Camera/d.jpg");
        // A second row, whose file does not exist, is sent as the last row; the real photo must
        // still arrive at its own path.
        app.getContentResolver().insert(Images.Media.EXTERNAL_CONTENT_URI, values("_data", new File(photo.getParent(), "gone.jpg")));
        sendFiles(new JioPhotoManager());
        receiver(new JioPhotoManager(), 1);
        wire.deliver();
        assertEquals(photo, wire.arrive(photo.getPath(), "jpeg".getBytes()));
    }
}
