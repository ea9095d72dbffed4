package audio.pipeline;

import android.media.MediaFormat;

import app.audio.frames.AudioFrameSource;

/**
 * Delays a source by a number of milliseconds, reading it through a SampleRateConverter.
 */
public class DelayedSource implements AudioFrameSource {

    public enum StartMode {
        FROM_BEGIN,
        FROM_CURRENT
    }

    private final AudioFrameSource source;

    private StartMode startMode = StartMode.FROM_BEGIN;

    // delay converted to bytes of 16 bit pcm from sample rate and channel count
    private final int delayBytes;

    // bytes counted so far, one frame per read until the delay has passed
    private int position = 0;

    public DelayedSource(
            final AudioFrameSource source, int delay, long seekOffset ) {
        this.source = new SampleRateConverter( source );

        // Uses the unwrapped source's format. Example: 500 ms at 44100 Hz stereo is 500 * 44100 *
        // 2 * 2 / 1000 = 88200 bytes.
        delayBytes = delay > 0 ? computeDelayBytes( source.getFormat(), delay ) : 0;

        // the seek offset is not used
    }

    private static int computeDelayBytes( MediaFormat format, int delay ) {
        return format != null ? (int)( (float) delay
                * format.getInteger( MediaFormat.KEY_SAMPLE_RATE )
                * format.getInteger( MediaFormat.KEY_CHANNEL_COUNT ) * 2f / 1000f ) : 0;
    }

    @Override
    public byte[] readFrame() {
        // count this frame towards the delay; past it the count stops, so it cannot overflow
        if ( position < delayBytes ) {
            position += 32 * 1024;
        }

        if ( position >= delayBytes ) {
            return source.readFrame();
        }

        return null;
    }

    @Override
    public MediaFormat getFormat() {
        return source.getFormat();
    }

    @Override
    public void setFormat( MediaFormat format) {
        source.setFormat( format );
    }

    @Override
    public void close() {
        source.close();
    }

    @Override
    public boolean isEmpty() {
        return source.isEmpty();
    }
}
