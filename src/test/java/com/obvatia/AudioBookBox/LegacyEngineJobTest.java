/*
 * Tests for the legacy engine's PCM playback, run through StubPlayer over a BookPlayer opened on
 * one file. ShadowMediaExtractor is fed a track for the file's data source, and ShadowMediaCodec
 * gets a decoder that copies input to output unchanged. An AudioTrack data listener captures what
 * the playback thread writes. Each test then waits on a CountDownLatch that the player's end
 * listener counts down. EndingExtractor is installed for the whole class so that the pipeline sees
 * the end of the samples and reaches its end listener.
 */
package com.obvatia.AudioBookBox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.AudioTrack;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import com.obvatia.preference.AudioBookPreferences;

import app.logging.Logger;
import app.playback2.BookPlayer;
import app.player.impl.PlaybackListener;
import app.player.impl.StubPlayer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** J15: the legacy engine's PCM thread, from the extractor and codec to the AudioTrack and the end listener. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LegacyEngineJobTest.EndingExtractor.class)
public class LegacyEngineJobTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * ShadowMediaExtractor.getSampleTrackIndex() never gives -1, which the platform gives when no sample is
     * left and which the pipeline waits for; this gives it once the data is read out, as the platform
     * right after the last advance.
     */
    @Implements(MediaExtractor.class)
    public static class EndingExtractor extends ShadowMediaExtractor {
        /**
         * Set whenever a read finds no data left; while it is true, getSampleTrackIndex answers
         * -1.
         */
        private boolean end;

        @Implementation
        protected boolean advance() {
            boolean more = super.advance();
            // A one-byte probe read right after advancing marks the end as soon as the last sample
            // has been consumed, before the pipeline asks for the track index again.
            end = super.readSampleData(ByteBuffer.allocate(1), 0) < 0;
            return more;
        }

        @Implementation
        protected int readSampleData(ByteBuffer buffer, int offset) {
            int size = super.readSampleData(buffer, offset);
            // A direct read past the end also sets the flag, so the end is seen whichever call
            // gets there first.
            end = size < 0;
            return size;
        }

        @Implementation
        protected int getSampleTrackIndex() {
            return end ? -1 : super.getSampleTrackIndex();
        }
    }

    /** Fails if PcmPlaybackThread.onEnd() calls Thread.stop() again. */
    @Test
    public void decodedFramesReachTheAudioTrackAndTheEndReachesTheListener() throws Exception {
        File file = tmp.newFile("01.mp3");
        // 3 * 32 * 1024 = 98304 bytes, which is 24 codec buffers of 4096 bytes. Each byte is 1 to
        // 101 and never 0, and because 101 doesn't divide 4096, a lost, repeated or reordered
        // buffer changes the compared bytes.
        byte[] pcm = new byte[3 * 32 * 1024];
        for (int i = 0; i < pcm.length; i++) {
            pcm[i] = (byte) (i % 101 + 1);
        }
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.getPath()),
                MediaFormat.createAudioFormat("audio/mpeg", 8000, 1), pcm);
        // The decoder copies each input buffer to its output as is, so the bytes written to the
        // AudioTrack must equal pcm exactly.
        ShadowMediaCodec.addDecoder("audio/mpeg", new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // One-element arrays act as holders that the listener fills from the playback thread and
        // the test thread reads afterwards.
        int[] rate = new int[1];
        AudioTrack[] played = new AudioTrack[1];
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            played[0] = track;
            written.write(data, 0, data.length);
            rate[0] = format.getSampleRate();
        });
        BookPlayer host = new BookPlayer(new AudioBookPreferences(JobKit.app()));
        host.openBook(file.getPath(), null, null);
        StubPlayer player = new StubPlayer(host);
        CountDownLatch ended = new CountDownLatch(1);
        // The end listener counts the latch down once the PCM thread reaches the end of the data.
        player.setListener(ended::countDown);
        assertTrue(player.prepareSource());
        assertTrue(ended.await(10, TimeUnit.SECONDS));
        // 8000 Hz is the rate given to createAudioFormat, so the track was set up from the
        // extractor's format.
        assertEquals(8000, rate[0]);
        assertArrayEquals(pcm, written.toByteArray());
        // After the end the track has been released, so its state reads STATE_UNINITIALIZED.
        assertEquals(AudioTrack.STATE_UNINITIALIZED, played[0].getState());
    }

    /**
     * Opens a BookPlayer on the file and wires the listener, without preparing; each test calls
     * prepareSource itself.
     */
    private StubPlayer player(File file, PlaybackListener listener) {
        BookPlayer host = new BookPlayer(new AudioBookPreferences(JobKit.app()));
        host.openBook(file.getPath(), null, null);
        StubPlayer player = new StubPlayer(host);
        player.setListener(listener);
        return player;
    }

    @Test
    public void aFileWithoutAudioEndsThePlayback() throws Exception {
        // The file has only a video track and no audio format, so the player must end playback
        // through the listener instead of waiting for audio.
        File file = tmp.newFile("01.mp4");
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.getPath()),
                MediaFormat.createVideoFormat("video/avc", 320, 240), new byte[16]);
        // Logger takes its caller at stack frame 6, as on ART, whose stack has one frame more
        // (VMStack) than the JVM's: from a thread's run() it would overrun here. Log to logcat.
        Field logcat = Logger.class.getDeclaredField("useLogcat");
        logcat.setAccessible(true);
        // useLogcat is a static field, so the finally block below resets it and leaves other tests
        // logging as before.
        logcat.set(null, true);
        try {
            CountDownLatch ended = new CountDownLatch(1);
            // prepareSource still returns true here; the missing audio shows up only as the end
            // callback.
            assertTrue(player(file, ended::countDown).prepareSource());
            assertTrue(ended.await(5, TimeUnit.SECONDS));
        } finally {
            logcat.set(null, false);
        }
    }

    @Test
    public void aSecondPrepareStopsTheFirstPlayback() throws Exception {
        File file = tmp.newFile("01.mp3");
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.getPath()),
                MediaFormat.createAudioFormat("audio/mpeg", 8000, 1), new byte[3 * 32 * 1024]);
        ShadowMediaCodec.addDecoder("audio/mpeg", new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
        // Writers are appended from playback threads while the test thread reads them, hence the
        // copy-on-write list.
        List<Thread> writers = new CopyOnWriteArrayList<>();
        CountDownLatch written = new CountDownLatch(1), second = new CountDownLatch(1), ended = new CountDownLatch(1);
        // The listener records each writing thread and holds the first write until the second
        // prepare is under way, keeping the first playback in the middle of a write.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            writers.add(Thread.currentThread());
            written.countDown();
            try {
                second.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        StubPlayer player = player(file, ended::countDown);
        player.prepareSource();
        assertTrue(written.await(5, TimeUnit.SECONDS));
        // The second prepare comes while the first thread is still blocked inside its write.
        player.prepareSource();
        second.countDown();
        assertTrue(ended.await(5, TimeUnit.SECONDS));
        // Joining lets the first thread finish before its writes are counted.
        writers.get(0).join(5000);
        // The first writing thread appears exactly once: after its held write it stopped, while
        // the second playback wrote the rest.
        assertEquals(1, Collections.frequency(writers, writers.get(0)));
    }

    @Test
    public void aStereoFilePlaysOnAStereoTrack() throws Exception {
        File file = tmp.newFile("01.mp3");
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.getPath()),
                MediaFormat.createAudioFormat("audio/mpeg", 8000, 2), new byte[4096]);
        ShadowMediaCodec.addDecoder("audio/mpeg", new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
        int[] channels = new int[1];
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> channels[0] = format.getChannelCount());
        CountDownLatch ended = new CountDownLatch(1);
        assertTrue(player(file, ended::countDown).prepareSource());
        assertTrue(ended.await(5, TimeUnit.SECONDS));
        // The channel count reaches the AudioTrack's format: a stereo source gets a stereo track,
        // not a mono one.
        assertEquals(2, channels[0]);
    }
}
