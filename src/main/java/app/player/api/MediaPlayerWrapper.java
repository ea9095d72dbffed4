package app.player.api;

import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnSeekCompleteListener;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import app.logging.Logger;
import app.player.impl.BasePlayer;

import java.io.File;

/**
 * MediaPlayer-backed player. Here markPaused sets paused and pauses, while markResumed clears
 * paused and starts playback.
 */
public class MediaPlayerWrapper extends BasePlayer implements Player {
	private MediaPlayer mediaPlayer;
	private VolumeFader volumeFader;
	private boolean startWhenPrepared = false;
	private boolean resumeAfterPause = false;
	private boolean ended = false;
	private Messenger replyMessenger;

	public MediaPlayerWrapper(Messenger aMessenger, PlayerHost host) { // NO_UCD
		super(host);
		this.replyMessenger = aMessenger;

		mediaPlayer = new MediaPlayer();
		configureListeners();
		// Replaces the completion listener of configureListeners, so a track's end reaches the
		// listener.
		mediaPlayer.setOnCompletionListener(new OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				if (listener != null) {
					// Сообщим слушателю, что трек закончен
					listener.onPlaybackEnded();
				}
			}
		});
		volumeFader = new VolumeFader(mediaPlayer);
	}

	// Конфигурируем листенеры
	private void configureListeners() {
		// On completion the host's current item is reset, loaded again and played.
		mediaPlayer.setOnCompletionListener(new OnCompletionListener() {
			public void onCompletion(MediaPlayer player) {
				if (mediaPlayer.isPlaying()) {
					savePosition();
				}
				playNextFile(true, false);
			}
		});

		mediaPlayer.setOnSeekCompleteListener(new OnSeekCompleteListener() {
			@Override
			public void onSeekComplete(MediaPlayer player) {
				Logger.getInstance().logInfo("onSeekComplete : " + player.getCurrentPosition());
				// The flag is still set only for the seek issued by notifyPrepared; that seek
				// starts playback after the host delay and clears it.
				if (startWhenPrepared) {
					Logger.getInstance().logInfo("setOnSeekCompleteListener1");
					resumeWithDelay();
					startWhenPrepared = false;
				} else {
					Logger.getInstance().logInfo("setOnSeekCompleteListener1");
					// Other seeks restore the volume, but only if mute ran, and only after 1.5 s.
					volumeFader.unmute();
				}
			}
		});

		mediaPlayer.setOnPreparedListener(new OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				int position = getItem().getResumePosition();
				int duration = mediaPlayer.getDuration();
				// Example: resume at 58500 in a 60000 ms file gives 60500 >= 60000, so the item is
				// marked ended.
				if (!ended && position + 2000 >= duration) {
					// Позиция в пределах 2 с от конца считается концом файла
					Logger.getInstance().logInfo("End of file");
					ended = true;
				}
				Logger.getInstance().logInfo("onPrepared : " + position);
				notifyPrepared();
			}
		});

		mediaPlayer.setOnErrorListener(new OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer player, int what, int extra) {
				Logger.getInstance().logWarning(String.format("MediaPlayer error <%s, %s>", what, extra));
				// Returning false makes MediaPlayer call the completion listener, which restarts
				// playback.
				return false;
			}
		});
	}

	private void notifyPrepared() {
		Logger logger = Logger.getInstance();
		// Если стоит опция старта воспроизводения после подготовки
		if (startWhenPrepared) {
			MediaItem item = getItem();
			// Запрос на позицию для продолжения воспроизведения
			int position = item.getResumePosition();
			// 14 is sent for a start at 0 and 15 for a resume from a positive position.
			int nMsgCode = 14;
			if (position > 0) {
				// Глушим звук до завершения перемотки
				volumeFader.mute();
				nMsgCode = 15;
			} else {
				// Zero or negative resume positions become 0.
				position = 0;
				logger.logInfo("MsgCode= " + nMsgCode + "-"
						+ (replyMessenger == null ? "mMessenger is null" : "mMessenger is ok"));
			}
			// Сдвигаем на необходимое значение
			seekTo(position);
			// Если есть связь с клиентом через Messenger, отправляем ему
			// код сообщения
			if (replyMessenger != null) {
				// Send failures are only logged, and the seek has already been issued.
				Message replyMsg = Message.obtain(null, nMsgCode);
				try {
					replyMessenger.send(replyMsg);
				} catch (RemoteException e) {
					logger.logException(e);
				}
			}
		}
	}

	private void loadSource(MediaItem source) {
		try {
			mediaPlayer.setDataSource(source.getPath());
		} catch (Exception e) {
			Logger.getInstance().logException(e);
		}
		// Both flags are set even if setDataSource failed. ended is cleared before prepare so that
		// onPrepared can set it again for this item.
		startWhenPrepared = true;
		ended = false;
		try {
			mediaPlayer.prepare();
		} catch (Exception e) {
			Logger.getInstance().logException(e);
		}
	}

	private void seekByModeOffset() {
		// Steps by the mode offset, for example 5000 ms back in the default mode 2.
		seekRelative(getModeOffset());
	}

	@Override
	public boolean isActive() {
		return mediaPlayer.isPlaying();
	}

	@Override
	public void seekWithOffset(int position) {
		// Mode 1 with position 30000 seeks to 29000.
		seekTo(getModeOffset() + position);
	}

	@Override
	public void close() {
		stop();
		// the player is done with, so its native resources and decoder go too
		mediaPlayer.release();
	}

	@Override
	public void seekRelative(int offset) {
		int current = getPosition();
		// Clamped to [0, getDuration()]. For example, 10000 - 20000 gives 0. While getDuration is
		// 0, any non-negative target becomes 0.
		int target = current + offset;
		if (target < 0) {
			target = 0;
		} else {
			int duration = getDuration();
			if (target > duration)
				target = duration;
		}
		// No seek is issued when the clamped target equals the current position.
		if (target != current) {
			seekTo(target);
		}
	}

	@Override
	public boolean togglePause(boolean skipSeek) {
		// If playing, it saves the position and pauses. If paused, it steps back by the mode
		// offset and starts, unless skipSeek is set.
		boolean wasPlaying = mediaPlayer.isPlaying();
		if (wasPlaying) {
			savePosition();
			markPaused();
		} else {
			if (!skipSeek) {
				seekByModeOffset();
				markResumed();
			}
		}
		return wasPlaying;
	}

	@Override
	public boolean isCompleted() {
		return ended;
	}

	@Override
	public boolean isPrepared() {
		// True from loadSource until the seek that notifyPrepared issues completes.
		return startWhenPrepared;
	}

	@Override
	public int getDuration() {
		if (mediaPlayer == null) {
			return 0;
		}
		// Reports 0 unless the player is playing or the paused flag is set.
		return mediaPlayer.isPlaying() || isPaused() ? mediaPlayer.getDuration() : 0;
	}

	@Override
	public boolean playNextFile(boolean seekStream, boolean checkResume) {
		// The reset comes before the file choice, so a refused start still leaves the player
		// unloaded.
		mediaPlayer.reset();
		int delay = getHost().selectNextFile(true);
		if (delay == -1) {
			return false;
		}

		MediaItem state = getItem();
		loadSource(state);
		// Without seekStream the item is only prepared, as when the sleep timer ended the track.
		startWhenPrepared = seekStream;
		updatePosition(0);
		delayMillis = delay == 0 ? 0 : delay;
		return true;
	}

	@Override
	public boolean resumeIfPaused() {
		// Only a pause made by pausePlayback is resumed here, not one from togglePause.
		if (!mediaPlayer.isPlaying() && resumeAfterPause) {
			markResumed();
			resumeAfterPause = false;
			return true;
		}
		return false;
	}

	@Override
	public void seekTo(int position) {
		if (mediaPlayer != null) {
			mediaPlayer.seekTo(position);
			Logger.getInstance().logInfo("seekTo : " + position);
		}
	}

	@Override
	public boolean pausePlayback() {
		if (mediaPlayer.isPlaying()) {
			resumeAfterPause = true;
			savePosition();
			markPaused();
			return true;
		}
		return false;
	}

	@Override
	public int getPosition() {
		return mediaPlayer != null ? mediaPlayer.getCurrentPosition() : 0;
	}

	@Override
	public boolean playPreviousFile() {
		mediaPlayer.reset();
		int delay = getHost().selectNextFile(false);
		if (delay == -1) {
			return false;
		}
		MediaItem state = getItem();
		loadSource(state);
		updatePosition(0);
		// Starts at once through markResumed instead of waiting the host delay.
		markResumed();
		return true;
	}

	@Override
	public boolean prepareSource() {
		MediaItem state = getItem();
		String filePath = state.getPath();
		Logger logger = Logger.getInstance();
		// Если объект не существует или не является файлом
		if (filePath == null) {
			logger.logWarning("Play file not exists: " + filePath);
			return false;
		}
		// Missing paths and directories are rejected; only regular files are loaded.
		File file = new File(filePath);
		if (!file.exists()) {
			logger.logWarning("Play file not found: " + filePath);
			return false;
		}
		if (!file.isFile()) {
			logger.logWarning("Only path play file  : " + filePath);
			return false;
		}

		loadSource(state);
		return true;
	}

	@Override
	public void savePosition() {
		// The absolute position goes to host.storePosition, the same call that updatePosition(0)
		// makes on start.
		updatePosition(mediaPlayer.getCurrentPosition());
	}

	@Override
	public void stop() {
		paused = false;
		// The position is read before stop and reset discard it, then handed to the host.
		if (mediaPlayer.isPlaying()) {
			int currentPosition = mediaPlayer.getCurrentPosition();
			mediaPlayer.stop();
			mediaPlayer.reset();
			// Сохраним текущую позицию
			updatePosition(currentPosition);
		} else {
			mediaPlayer.reset();
		}
	}

	@Override
	protected void markPaused() {
		super.markPaused();
		// the flag stays set while the player is paused; isPaused and getDuration depend on this.
		mediaPlayer.pause();
	}

	@Override
	protected void markResumed() {
		super.markResumed();
		// Clearing running also starts the player.
		mediaPlayer.start();
	}
}
