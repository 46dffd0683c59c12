/*
 * Carries one video between the phones: its file and media-store row are sent from the old phone,
 * then the new phone, starting from a fresh media provider with the file gone, must write the
 * bytes back to the same path and restore the row's title, artist and date taken.
 */
package com.zenlerio.jio.jiocore.managers;

import android.provider.MediaStore.Video;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;

public class VideoManagerTest extends TwoPhones {

    @Test
    public void videoArrivesInItsAlbumWithItsDetails() throws Exception {
        TableProvider.at("media");
        File video = file(appFolder(VideoManager.class, "dcimDirectory"), "Trips/v.mp4", "movie");
        app.getContentResolver().insert(Video.Media.EXTERNAL_CONTENT_URI, values("_data", video, "_display_name", "v.mp4",
                "title", "Hike", "artist", "Me", "datetaken", 456));
        // Type 14, one item, 5 bytes, which is the length of "movie".
        assertEquals("count 14 1 5", sendFiles(new VideoManager()));
        assertEquals("done 14 0", events.await("done 14"));

        TableProvider.at("media");
        video.delete();
        receiver(new VideoManager(), 1);
        wire.deliver();
        assertEquals(video, wire.arrive(video.getPath(), "movie".getBytes()));
        assertEquals("movie", new String(Files.readAllBytes(video.toPath())));
        assertEquals(video + "|Hike|Me|456", rows(Video.Media.EXTERNAL_CONTENT_URI, null, "_data", "title", "artist", "datetaken"));
        assertEquals("done 14 0", received.await("done 14"));
    }
}
