package audio.pipeline;

import app.logging.Logger;

/**
 * Pulls mixed frames until the mixer returns null or the thread is interrupted (stopped); onEnd runs
 * even after an exception in onStart or the loop.
 */
public abstract class PlaybackThread extends Thread implements PcmConsumer {

    private AudioMixer mixer = new AudioMixer();

    public void release() {
        mixer.close();
    }

    public AudioMixer getMixer() {
        return mixer;
    }

    @Override
    public void run() {

        try {
            onStart();

            do {

                byte[] frame =mixer.readFrame();
                // null ends playback and empty frames are skipped. The frame is the mixer's shared
                // buffer, valid only until the next read.
                if (frame == null) {
                    break;
                }
                else if(frame.length > 0)
                    onData(frame);
            } while(!isInterrupted());
        } catch(Exception e){
            Logger.getInstance().logException(e);
        }

        onEnd();
    }
}
