/*
 * Runs the PCM chain of SampleRateConverter, AudioMixer and DelayedSource over an in-memory frame
 * source of 16-bit stereo data. Resampling must repeat or drop whole 4-byte frames, and small
 * input frames must be regrouped into 32768-byte outputs. Mixing sums little-endian samples and
 * clamps them to the short range, delay is counted in bytes, and upsampling pulls input only as
 * output is read.
 */
package audio.pipeline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.media.MediaFormat;

import app.audio.frames.AudioFrameSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.LinkedList;

@RunWith(RobolectricTestRunner.class)
public class PcmPipelineTest {
    /**
     * Hands out the given arrays in order and then null once the queue is empty; the format is
     * fixed at creation and setFormat changes nothing.
     */
    static class Frames implements AudioFrameSource {
        final LinkedList<byte[]> frames = new LinkedList<>();
        final MediaFormat format;

        Frames(int rate, byte[]... data) {
            format = MediaFormat.createAudioFormat("audio/raw", rate, 2);
            frames.addAll(Arrays.asList(data));
        }

        public void close() {}
        public MediaFormat getFormat() { return format; }
        public byte[] readFrame() { return frames.poll(); }
        public void setFormat(MediaFormat f) {}
        public boolean isEmpty() { return frames.isEmpty(); }
    }

    private static byte[] counting(int size) {
        byte[] data = new byte[size];
        // The bytes run 1, 2, 3 and so on, wrapping to -128 after 127 because of the byte cast.
        for (int i = 0; i < size; i++) data[i] = (byte) (i + 1);
        return data;
    }

    /**
     * Reads at one rate, retargets the converter to another through setFormat, and returns the
     * first 16 bytes (four stereo frames) of its first output.
     */
    private static byte[] resample(int from, int to, int size) {
        SampleRateConverter c = new SampleRateConverter(new Frames(from, counting(size)));
        c.setFormat(MediaFormat.createAudioFormat("audio/raw", to, 2));
        return Arrays.copyOf(c.readFrame(), 16);
    }

    @Test
    public void upsamplingRepeatsAndDownsamplingDropsWholeFrames() {
        // 22050 to 44100 Hz doubles each 4-byte frame: bytes 1-4 twice, then 5-8 twice.
        assertArrayEquals(new byte[] {1, 2, 3, 4, 1, 2, 3, 4, 5, 6, 7, 8, 5, 6, 7, 8},
                resample(22050, 44100, 16384));
        // 44100 to 22050 Hz keeps every second frame, so the output starts at bytes 1, 9, 17 and
        // 25.
        assertArrayEquals(new byte[] {1, 2, 3, 4, 9, 10, 11, 12, 17, 18, 19, 20, 25, 26, 27, 28},
                resample(44100, 22050, 65536));
        // A rate ratio of 3 keeps every third frame, so the output starts at bytes 1, 13, 25 and
        // 37.
        assertArrayEquals(new byte[] {1, 2, 3, 4, 13, 14, 15, 16, 25, 26, 27, 28, 37, 38, 39, 40},
                resample(44100, 14700, 131072));
    }

    @Test
    public void smallFramesAreRegroupedIntoWholeOutputFrames() {
        // Three 12288-byte frames give 36864 bytes. The first output holds a and b whole, so b
        // starts at offset 12288, plus the first 8192 bytes of c starting at 24576; the remaining
        // 4096 bytes come next, then null.
        byte[] a = new byte[12288], b = new byte[12288], c = new byte[12288];
        b[0] = 2;
        c[0] = 3;
        SampleRateConverter conv = new SampleRateConverter(new Frames(44100, a, b, c));
        byte[] out = conv.readFrame();
        assertEquals(32768, out.length);
        assertEquals(2, out[12288]);
        assertEquals(3, out[24576]);
        assertEquals(4096, conv.readFrame().length);
        assertNull(conv.readFrame());
    }

    /**
     * Writes each value as a little-endian 16-bit sample at the start of a 32768-byte frame and
     * leaves the rest zero.
     */
    private static byte[] samples(int... values) {
        byte[] frame = new byte[32768];
        for (int i = 0; i < values.length; i++) {
            frame[2 * i] = (byte) values[i];
            frame[2 * i + 1] = (byte) (values[i] >> 8);
        }
        return frame;
    }

    @Test
    public void mixerSumsSamplesAndClampsToShortRange() {
        AudioMixer mixer = new AudioMixer();
        mixer.addSource(new DelayedSource(new Frames(44100, samples(20000, -20000, 1000)), 0, 0));
        mixer.addSource(new DelayedSource(new Frames(44100, samples(20000, -20000, -300)), 0, 0));
        // 20000 + 20000 clamps to 32767, -40000 clamps to -32768, and 1000 - 300 gives 700,
        // compared over the first three samples.
        assertArrayEquals(Arrays.copyOf(samples(32767, -32768, 700), 6), Arrays.copyOf(mixer.readFrame(), 6));
        assertNull(mixer.readFrame());
    }

    @Test
    public void delayedSourceWaitsUntilDelayBytesPassed() {
        byte[] frame = samples(5);
        // 500 ms at 44100 Hz stereo 16 bit is 88200 bytes: the third 32 KiB step passes it.
        DelayedSource delayed = new DelayedSource(new Frames(44100, frame), 500, 0);
        assertNull(delayed.readFrame());
        assertNull(delayed.readFrame());
        // The third read returns the source's own array, not a copy.
        assertSame(frame, delayed.readFrame());
    }

    @Test
    public void delayedSourceKeepsPlayingPast65536Reads() {
        byte[] frame = samples(5);
        // This source never runs dry, so all 65537 reads with zero delay must pass the same array
        // straight through.
        DelayedSource delayed = new DelayedSource(new Frames(44100) {
            public byte[] readFrame() { return frame; }
        }, 0, 0);
        for (int i = 0; i <= 65536; i++) assertSame(frame, delayed.readFrame());
    }

    @Test
    public void mixerKeepsTheLongerFrameAndReturnsTheMixAtItsLength() {
        byte[] a = samples(100);
        a[10000] = 50;
        AudioMixer mixer = new AudioMixer();
        mixer.addSource(new DelayedSource(new Frames(44100, a), 0, 0));
        mixer.addSource(new DelayedSource(new Frames(44100, Arrays.copyOf(samples(20), 8192)), 0, 0));
        byte[] out = mixer.readFrame();
        // Byte 0 sums 100 and 20, while byte 10000 lies beyond the 8192-byte frame and keeps only
        // a's 50, so the mix takes the longer frame's length.
        assertEquals(120, out[0]);
        assertEquals(50, out[10000]);
        mixer.addSource(new DelayedSource(new Frames(44100, Arrays.copyOf(samples(7), 4096)), 0, 0));
        // The first two sources are used up, so only the new 4096-byte frame sets the output
        // length.
        assertEquals(4096, mixer.readFrame().length);
    }

    @Test
    public void upsamplingReadsTheSourceOnlyAsFastAsItsOutputIsRead() {
        // The count lives in an array so the anonymous source can update it; each 32768-byte input
        // doubles into two outputs, so ten reads need five source reads.
        int[] reads = new int[1];
        SampleRateConverter c = new SampleRateConverter(new Frames(22050) {
            public byte[] readFrame() { reads[0]++; return new byte[32768]; }
        });
        c.setFormat(MediaFormat.createAudioFormat("audio/raw", 44100, 2));
        for (int i = 0; i < 10; i++) c.readFrame();
        assertEquals(5, reads[0]);
    }
}
