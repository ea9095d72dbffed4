/*
 * Talks to ServicePlayer through its Messenger, once through a PlaybackService client and
 * otherwise through a raw Client, to check autostart on first connection, switching books, and
 * release of the media player on destroy.
 */
package com.obvatia.AudioBookBox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Message;

import com.obvatia.service.PlaybackService;
import com.obvatia.service.ServicePlayer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** J11 autostart and slip 6, switching books, through the service's Messenger. */
@RunWith(RobolectricTestRunner.class)
public class ServiceJobsTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void firstConnectionPlaysTheDefaultBookWhenAutostartIsOn() throws Exception {
        // A one-track 100 s book is made the default slot with autostart on before binding, so
        // connecting alone must start it.
        File book = JobKit.book(tmp, "book", 100000);
        JobKit.prefs("AutoStartPlayFile", true);
        JobKit.slot(book, true);
        ServicePlayer service = Host.bindService();
        List<Message> replies = new ArrayList<>();
        PlaybackService screen = JobKit.connect(replies);
        assertEquals("Playing 01.mp3", JobKit.title(service));
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        screen.sendCommand(6, null);
        screen.sendCommand(6, null);
        Host.idle();
        // After 10 s of play the last position reply must report 10000 ms.
        assertEquals(10000, replies.get(replies.size() - 1).getData().getInt("Pos"));
    }

    /** Fails if command 1 hands the new book to the host before stopping the old one. */
    @Test
    public void openingAnotherBookSavesTheFirstInItsOwnConfigAndPlaysTheSecond() throws Exception {
        File first = JobKit.book(tmp, "a", 100000);
        File second = JobKit.book(tmp, "b", 100000);
        ServicePlayer service = Host.bindService();
        Client client = new Client(service.onBind(new Intent()));
        client.send(1, JobKit.open(first));
        // 30 s into the first book, opening the second must first store the first book's state in
        // its own config.xml with file 01.mp3 and position 30000.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        client.send(1, JobKit.open(second));
        // No reply with code 102 may have arrived after the switch.
        assertNull(client.last(102));
        String config = new String(Files.readAllBytes(new File(first, "config.xml").toPath()), "UTF-8");
        assertTrue(config, config.contains("FileName=\"01.mp3\"") && config.contains("TimePos=\"30000\""));
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        client.send(6, null);
        client.send(6, null);
        // Reply 7 names the book now playing by its folder path with a trailing slash; position
        // 10000 shows the second book started from zero.
        assertEquals(second.getPath() + "/", client.last(7).getData().getString("PathFileName"));
        assertEquals(10000, client.last(6).getData().getInt("Pos"));
    }

    @Test
    public void destroyingTheServiceReleasesItsMediaPlayer() {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // The create listener records each MediaPlayer shadow as it is made, so the service's
        // first player can be checked after onDestroy; END means it was released.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        Host.bindService().onDestroy();
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
    }
}
