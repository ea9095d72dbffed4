package app.player.impl;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaFormat;
import android.os.Build;

import app.audio.frames.AudioFrameSource;
import audio.pipeline.AudioDecoder;
import audio.pipeline.AudioMixer;
import audio.pipeline.DelayedSource;
import audio.pipeline.PlaybackThread;
import app.player.api.MediaItem;

import java.io.File;

/**
 * Decodes the item's file through the mixer and writes the resulting PCM to a 16-bit AudioTrack,
 * stereo for two-channel audio, else mono.
 */
public class PcmPlaybackThread extends PlaybackThread {
	private final PlaybackListener listener;
	private final MediaItem item;
	private AudioTrack track;

	public PcmPlaybackThread(MediaItem item, PlaybackListener listener) { // NO_UCD
		this.item = item;
		this.listener = listener;
	}

	private void createTrack(int nSampleRate, int nChannels) {
		int nFormat = AudioFormat.ENCODING_PCM_16BIT;
		// interleaved two-channel PCM on a mono track would play at half speed
		int nChannelConfiguration = nChannels == 2 ? AudioFormat.CHANNEL_OUT_STEREO
				: AudioFormat.CHANNEL_OUT_MONO;
		// The track buffer is the platform minimum for these channels at 16 bit and this sample rate.
		int nBufferSize = AudioTrack.getMinBufferSize(nSampleRate, nChannelConfiguration, nFormat);
		track = new AudioTrack(AudioManager.STREAM_MUSIC, nSampleRate,
				nChannelConfiguration, nFormat, nBufferSize,
				AudioTrack.MODE_STREAM);
		track.play();
	}

	@Override
	public void onData(byte[] out) {
		// Needs the track from createTrack, which onStart only builds on API 16 and above.
		track.write(out, 0, out.length);
	}

	@Override
	public void onEnd() {
		release();
		// the track's native resources go with the playback's end; a failed start made none
		if (track != null) {
			track.release();
		}
		// a playback stopped by an interrupt has not ended
		if (listener != null && !isInterrupted()) {
			listener.onPlaybackEnded();
		}
	}

	@Override
	public void onStart() {
		AudioMixer mixer = getMixer();

		File file = new File(item.getPath());
		AudioFrameSource frames = new AudioDecoder().open(file.getAbsolutePath());
		DelayedSource delayed = new DelayedSource(frames, 0, 0L);
		mixer.addSource(delayed);
		// The mixer format is read after the source is added, then set back on the mixer.
		MediaFormat format = mixer.getFormat();
		mixer.setFormat(format);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			int nSampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
			createTrack(nSampleRate, format.getInteger(MediaFormat.KEY_CHANNEL_COUNT));
		}
	}
}
