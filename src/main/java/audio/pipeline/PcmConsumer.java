package audio.pipeline;

/**
 * PlaybackThread calls these in order: onStart once, onData per frame, then onEnd once.
 */
public interface PcmConsumer {

    // called from the playback thread before any data is delivered
    void onStart();

    // receives each non-empty frame of mixed PCM data
    void onData(final byte[] pcmData);

    // called from the playback thread once the mixer has no more data
    void onEnd();
}
