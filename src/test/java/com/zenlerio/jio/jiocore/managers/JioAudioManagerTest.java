/*
 * Checks music and ringtone transfer between two simulated phones, each with a fresh media
 * provider. A song, its playlist and the playlist member are written on the old phone and sent
 * with the song file. On the new phone the file is written back and the media rows are checked.
 * Receiving must remap the song's id in playlist members, accept a member without a play order,
 * and place a contact's ringtone in the ringtone folder with the ringtone, alarm and notification
 * flags set.
 */
package com.zenlerio.jio.jiocore.managers;

import android.provider.ContactsContract;
import android.provider.ContactsContract.RawContacts;
import android.provider.MediaStore.Audio;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;

public class JioAudioManagerTest extends TwoPhones {

    @Test
    public void musicArrivesWithItsDetailsAndPlaylist() throws Exception {
        TableProvider.at("media");
        File song = file(appFolder(JioAudioManager.class, "musicDir"), "Rock/song.mp3", "tune");
        String id = app.getContentResolver().insert(Audio.Media.EXTERNAL_CONTENT_URI, values("_data", song, "_display_name", "song.mp3",
                "title", "Song", "artist", "Band", "is_music", 1)).getLastPathSegment();
        app.getContentResolver().insert(Audio.Playlists.EXTERNAL_CONTENT_URI, values("name", "Mix"));
        // Playlist 1 is the Mix row just inserted; TableProvider stores the playlist id taken from
        // this members path.
        app.getContentResolver().insert(Audio.Playlists.Members.getContentUri("external", 1), values("audio_id", id, "play_order", 1));
        // One song of 4 bytes, which is the length of tune.
        assertEquals("count 12 1 4", sendFiles(new JioAudioManager()));
        assertEquals("done 12 0", events.await("done 12"));

        TableProvider.at("media");
        // The new phone already holds a row with id 1, so the arriving song becomes id 2.
        app.getContentResolver().insert(Audio.Media.EXTERNAL_CONTENT_URI, values("_data", "other.mp3"));
        song.delete();
        receiver(new JioAudioManager(), 1);
        wire.deliver();
        assertEquals(song, wire.arrive(song.getPath(), "tune".getBytes()));
        assertEquals("tune", new String(Files.readAllBytes(song.toPath())));
        assertEquals("other.mp3|null|null;" + song + "|Song|Band", rows(Audio.Media.EXTERNAL_CONTENT_URI, null, "_data", "title", "artist"));
        assertEquals("Mix", rows(Audio.Playlists.EXTERNAL_CONTENT_URI, null, "name"));
        // The member points to the new id 2, not the old phone's 1, which shows that audio ids are
        // remapped on arrival.
        assertEquals("2|1", rows(Audio.Playlists.Members.getContentUri("external", 1), null, "audio_id", "play_order"));
        assertEquals("done 12 0", received.await("done 12"));
    }

    @Test
    public void playlistMemberWithoutPlayOrderArrives() throws Exception {
        TableProvider.at("media");
        File song = file(appFolder(JioAudioManager.class, "musicDir"), "Pop/tune.mp3", "tune");
        String id = app.getContentResolver().insert(Audio.Media.EXTERNAL_CONTENT_URI, values("_data", song, "_display_name", "tune.mp3",
                "title", "Tune", "is_music", 1)).getLastPathSegment();
        app.getContentResolver().insert(Audio.Playlists.EXTERNAL_CONTENT_URI, values("name", "Mix"));
        app.getContentResolver().insert(Audio.Playlists.Members.getContentUri("external", 1), values("audio_id", id));
        sendFiles(new JioAudioManager());
        assertEquals("done 12 0", events.await("done 12"));

        TableProvider.at("media");
        song.delete();
        receiver(new JioAudioManager(), 1);
        wire.deliver();
        wire.arrive(song.getPath(), "tune".getBytes());
        assertEquals("Mix", rows(Audio.Playlists.EXTERNAL_CONTENT_URI, null, "name"));
        assertEquals("1|1", rows(Audio.Playlists.Members.getContentUri("external", 1), null, "playlist_id", "audio_id"));
    }

    @Test
    public void contactRingtoneArrivesInRingtonesFlaggedAsRingtone() throws Exception {
        TableProvider.at("media");
        TableProvider.at(ContactsContract.AUTHORITY);
        File ring = file("system/ring.mp3", "ring");
        app.getContentResolver().insert(Audio.Media.INTERNAL_CONTENT_URI, values("_data", ring, "_display_name", "ring.mp3", "title", "Ring", "_size", 4));
        // The raw contact's custom ringtone points at internal media row 1, which makes the ring
        // file part of the transfer even though it is not music.
        app.getContentResolver().insert(RawContacts.CONTENT_URI, values(RawContacts.CUSTOM_RINGTONE, Audio.Media.INTERNAL_CONTENT_URI + "/1"));
        assertEquals("count 12 1 4", sendFiles(new JioAudioManager()));
        assertEquals("done 12 0", events.await("done 12"));

        TableProvider.at("media");
        receiver(new JioAudioManager(), 1);
        wire.deliver();
        File got = wire.arrive(ring.getPath(), "ring".getBytes());
        assertEquals(new File(appFolder(JioAudioManager.class, "ringtoneDir"), "ring.mp3").getCanonicalFile(), got.getCanonicalFile());
        // The ringtone lands in external media with ringtone, alarm and notification set and music
        // cleared.
        assertEquals("Ring|1|1|1|0", rows(Audio.Media.EXTERNAL_CONTENT_URI, null, "title", "is_ringtone", "is_alarm", "is_notification", "is_music"));
    }
}
