/*
 * Plays the game's audio through three channels: looping or one-shot background music in
 * MediaPlayer slot 0, sound effects that rotate through MediaPlayer slots 1 to 3, and short sounds
 * preloaded into a SoundPool by index. Audio files are looked up by name as raw resources. Volumes
 * are stored as percentages (0 to 100) and passed to the players as 0.0 to 1.0. initSoundPool must
 * run before loadSounds, playSound and releaseSounds, and stopAll also releases the pool.
 */
package syronor.hitpoint.mateki;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Vibrator;

public class SoundManager implements MediaPlayer.OnCompletionListener {
	private Context context;
	/**
	 * Effect channel cursor from 0 to 2. The MediaPlayer it uses is players[nextPlayer+1], and the
	 * tag it uses is channelTags[nextPlayer].
	 */
	private int nextPlayer;
	private int musicVolume;
	private int effectVolume;
	private SoundPool soundPool;
	private int[] soundIds;
	private int[] streamIds;
	Vibrator vibrator;
	private int soundCount;
	/**
	 * A tag of -1 marks an empty effect channel. Otherwise it holds the repeat argument given to
	 * playSe.
	 */
	private int[] channelTags = new int[3];
	private MediaPlayer[] players = new MediaPlayer[4];

	public SoundManager(final Context context) {
		this.context = context;
		this.nextPlayer = 0;
		this.musicVolume = 100;
		this.effectVolume = 100;
		this.vibrator = (Vibrator) this.context.getSystemService(Context.VIBRATOR_SERVICE);

		for (int i = 0; i < 3; ++i) {
			this.channelTags[i] = -1;
		}

		this.soundPool = null;
	}

	public void stopAll() {
		for (int i = 0; i < 4; ++i) {
			if (this.players[i] != null) {
				this.players[i].stop();
				this.players[i].setOnCompletionListener(null);
				this.players[i].release();
				this.players[i] = null;
			}
		}
		this.releaseSounds();

	}

	/*********************************************
	 * バイブレーションを100ミリ秒鳴らします。 引数は使われません。
	 ********************************************* */
	public void vibrate(int val) {
		vibrator.vibrate(100);
	}

	/** MediaPlayer用 */
	public void playSe(int index, String fileName, int repeat) {
		// 次のスロットで鳴っている音を止める
		if (this.players[this.nextPlayer + 1] != null) {
			try {
				if (this.players[this.nextPlayer + 1] != null) {
					this.players[this.nextPlayer + 1].stop();
					this.players[this.nextPlayer + 1].release();
					this.players[this.nextPlayer + 1] = null;
				}
			} catch (Exception e) {
			}
		}
		try {
			// リソースからバイナリを取得し、プレイヤーを生成
			int resourceId = context.getResources().getIdentifier(fileName, "raw", context.getPackageName());
			this.players[this.nextPlayer + 1] = MediaPlayer.create(this.context, resourceId);
			this.players[this.nextPlayer + 1].start();
			this.channelTags[this.nextPlayer] = repeat;
			this.players[this.nextPlayer + 1].setVolume(this.effectVolume / 100.0f, this.effectVolume / 100.0f);
			++this.nextPlayer;
			if (this.nextPlayer >= 3) {
				this.nextPlayer = 0;
			}
		} catch (Exception e) {
		}
	}

	public void playBgm(String fileName, int repeat) {
		playBgmFrom(fileName, repeat, 0);
	}

	/**
	 * startPosition is in milliseconds. A repeat of 0 loops forever, and any other value plays
	 * once.
	 */
	public void playBgmFrom(String fileName, int repeat, int startPosition) {
		try {
			this.stopBgm();
			int resourceId = context.getResources().getIdentifier(fileName, "raw", context.getPackageName());
			this.players[0] = MediaPlayer.create(this.context, resourceId);
			this.players[0].seekTo(startPosition);
			this.players[0].start();
			this.players[0].setVolume(this.musicVolume / 100.0f, this.musicVolume / 100.0f);
			if (repeat == 0) {
				this.players[0].setLooping(true);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Loads the range from startIndex up to startIndex+count, clipped to soundCount. For example,
	 * startIndex 8, count 5 and soundCount 10 load indices 8 and 9.
	 */
	public void loadSounds(String[] fileNameArray, int startIndex, int count) {
		for (int i = startIndex; i < startIndex + count && i < this.soundCount; ++i) {
			int resourceId = context.getResources().getIdentifier(fileNameArray[i], "raw", context.getPackageName());
			this.soundIds[i] = this.soundPool.load(this.context, resourceId, 1);
		}
	}

	public void stopBgm() {
		if (this.players[0] == null) {
			return;
		}
		try {
			this.players[0].stop();
			this.players[0].setOnCompletionListener(null);
			this.players[0].release();
			this.players[0] = null;
		} catch (Exception e) {
		}
	}

	public void setMusicVolume(int volume) {
		// The volume is stored even when no music is playing, so the next playBgm uses it.
		this.musicVolume = volume;
		if (this.players[0] == null) {
			return;
		}
		this.players[0].setVolume(volume / 100.0f, volume / 100.0f);
	}

	/**
	 * The channel cursor is not reset, so the next playSe continues from the same slot.
	 */
	public void stopSe() {
		for (int i = 1; i < 4; ++i) {
			if (this.players[i] == null) {
				continue;
			}
			try {
				this.players[i].stop();
				this.players[i].setOnCompletionListener(null);
				this.players[i].release();
				this.players[i] = null;
			} catch (Exception e) {
			}
		}
		for (int i = 0; i < 3; ++i) {
			this.channelTags[i] = -1;
		}
	}

	/**
	 * Updates effects that are already playing. Later playSe and playSound calls also use the new
	 * volume.
	 */
	public void setSeVolume(int volume) {
		this.effectVolume = volume;
		for (int i = 1; i < 4; ++i) {
			if (this.players[i] != null) {
				this.players[i].setVolume(volume / 100.0f, volume / 100.0f);
			}
		}
	}

	public int getBgmPosition() {
		if (this.players[0] == null) {
			return 0;
		}
		// The position is in milliseconds, and it is 0 when no music is loaded.
		return this.players[0].getCurrentPosition();
	}

	/** SoundPool用 */
	public void reserve(int index) {
	}

	public void initSoundPool(int count) {
		// Up to 10 simultaneous streams on STREAM_MUSIC.
		this.soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
		this.soundCount = count;
		this.soundIds = new int[this.soundCount];
		this.streamIds = new int[this.soundCount];

		for (int i = 0; i < this.soundCount; ++i) {
			// -1 marks both an unloaded sound and a sound with no live stream.
			this.soundIds[i] = -1;
			this.streamIds[i] = -1;
		}

	}

	public void stopAllSounds() {
		if (this.streamIds == null) {
			return;
		}
		for (int i = 0; i < this.soundCount; ++i) {
			if (this.streamIds[i] >= 0) {
				this.soundPool.stop(this.streamIds[i]);
				this.streamIds[i] = -1;
			}
		}

	}

	public void playSound(int index) {
		if (this.soundPool == null) {
			return;
		}
		if (this.soundIds == null) {
			return;
		}
		// A sound that is still playing is stopped before it plays again, so each index has one
		// stream at most.
		if (this.streamIds[index] >= 0) {
			this.soundPool.stop(this.streamIds[index]);
		}
		this.streamIds[index] = this.soundPool.play(this.soundIds[index], this.effectVolume / 100.0f,
				this.effectVolume / 100.0f, 0, 0, 1.0f);
	}

	/**
	 * Stops the live streams and unloads every sound, then frees the pool. playSound does nothing
	 * until initSoundPool runs again.
	 */
	public void releaseSounds() {
		if (this.streamIds != null) {
			for (int i = 0; i < this.soundCount; ++i) {
				if (this.streamIds[i] >= 0) {
					this.soundPool.stop(this.streamIds[i]);
					this.streamIds[i] = -1;
				}
			}
		}
		if (this.soundIds != null) {
			for (int i = 0; i < this.soundCount; ++i) {
				if (this.soundIds[i] >= 0) {
					this.soundPool.unload(this.soundIds[i]);
					this.soundIds[i] = -1;
				}
			}
		}
		this.soundPool.release();
		this.soundPool = null;
	}

	/** 共通 */

	@Override
	public void onCompletion(final MediaPlayer mp) {
	}

}
