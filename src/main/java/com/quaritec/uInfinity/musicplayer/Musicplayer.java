/*
 * A LinearLayout music player control that sends playback actions to static methods of
 * MusicPlayerService and redraws itself from ACTION_MUSIC_SERVICE_INFO broadcasts. Nothing here
 * registers the receiver, so the hosting Activity must register getBroadcastReceiver() with
 * getIntentFilter(). Each broadcast updates the static song index, song total and playing flag
 * along with the on-screen controls. While a song plays, each broadcast also posts a 500 ms
 * runnable that requests fresh info, which forms a polling loop. The static play, pause and skip
 * wrappers act only after a broadcast has reported a nonzero song total, and that static state is
 * shared by every instance. Volume bypasses the service: the music stream is mapped onto a 0–100
 * seek bar.
 */
package com.quaritec.uInfinity.musicplayer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.quaritec.uInfinity.MusicActivity;
import com.quaritec.uInfinity.R;
import com.quaritec.uInfinity.util.AppLog;
import com.quaritec.uInfinity.util.FileHelper;
import com.quaritec.uInfinity.util.MusicHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

public class Musicplayer extends LinearLayout implements View.OnClickListener {

	/**
	 * Intent extra keys that the receiver below reads from each ACTION_MUSIC_SERVICE_INFO
	 * broadcast, with a default for each missing extra.
	 */
	public static final String EXTRA_CURRENT_SONG_TITLE = "EXTRA_CURRENT_SONG_TITLE";
	public static final String EXTRA_CURRENT_SONG_POS = "EXTRA_CURRENT_SONG_POS";
	public static final String EXTRA_CURRENT_SONG_DURATION = "EXTRA_CURRENT_SONG_DURATION";
	public static final String EXTRA_CURRENT_SONG_INDEX = "EXTRA_CURRENT_SONG_INDEX";
	public static final String EXTRA_TOTAL_NUM_OF_SONG = "EXTRA_TOTAL_NUM_OF_SONG";
	public static final String EXTRA_SONG_IS_PLAYING = "EXTRA_SONG_IS_PLAYING";
	public static final String EXTRA_IS_SHUFFLE = "EXTRA_IS_SHUFFLE";
	public static final String EXTRA_IS_REPEAT = "EXTRA_IS_REPEAT";
	public static final String EXTRA_IS_LAST_SONG = "EXTRA_IS_LAST_SONG";
	public static final String EXTRA_IS_PLAY_OSIM_SONG= "EXTRA_IS_PLAY_OSIM_SONG";

	public static final String ACTION_MUSIC_SERVICE_INFO = "com.quaritec.uInfinity.musicplayer.ACTION_SET_CURRENT_SONG_INFO";

	/**
	 * Passed as the song index to play() to continue the current song, and stored in
	 * sCurrentSongIndex to mean no index is known yet.
	 */
	public static final int SONG_INDEX_RESUME = -1;

	// osim music information
	public static final int OSIM_DEFAULT_MUSIC_IDX_BALANCE = 0;
	public static final int OSIM_DEFAULT_MUSIC_IDX_ENERGIZE = 1;
	public static final int OSIM_DEFAULT_MUSIC_IDX_RELAX = 2;
	/**
	 * Indexed by the OSIM_DEFAULT_MUSIC_IDX_* constants above, so index 0 gives "osim_balance.mp3"
	 * and index 2 gives "osim_relax.mp3".
	 */
	public static final String[] OSIM_DEFAULT_MUSIC_FILE_NAME = {
			"osim_balance.mp3", "osim_energize.mp3", "osim_relax.mp3" };

	public static final String KEY_IS_MUSIC_SELECTED = "KEY_IS_MUSIC_SELECTED";
	public static final String KEY_MUSIC_RECORD_KEY_ID = "KEY_MUSIC_SERVER_ID";
	public static final String KEY_IS_OSIM_DEFAULT_MUSIC = "KEY_IS_OSIM_DEFAULT_MUSIC";
	public static final String VALUE_IS_MUSIC_SELECTED_TRUE = "VALUE_IS_MUSIC_SELECTED_TRUE";
	public static final String VALUE_IS_MUSIC_SELECTED_FALSE = "VALUE_IS_MUSIC_SELECTED_FALSE";
	public static final String VALUE_IS_OSIM_DEFAULT_MUSIC_TRUE = "VALUE_IS_OSIM_DEFAULT_MUSIC_TRUE";
	public static final String VALUE_IS_OSIM_DEFAULT_MUSTC_FALSE = "VALUE_IS_OSIM_DEFAULT_MUSTC_FALSE";
	
	/**
	 * Delay in milliseconds between polling requests while a song is playing.
	 */
	private static final int STATUS_UPDATE_TIME = 500;
	/**
	 * Seek-bar percentage points added or removed for each volume key press.
	 */
	private static final int VOLUME_SEEK_BAR_PROGRESS_PER_PRESS = 5;
	/**
	 * Wait after setting the downloaded playlist before seeking and playing; the button is
	 * re-enabled after four times this delay (400 ms).
	 */
	private static final int DOWNLAOD_MUSIC_FIRST_PLAY_DELAY = 100;

	public static final int REQUEST_CODE_DOWNLOAD_MUSIC = 1;
	public static final int REQUEST_CODE_SELECT_MP3 = 2;

	/**
	 * Static playback state shared by every instance. Only the broadcast receiver and
	 * clearPlayList change sTotalSong, and the static controls do nothing while it is 0.
	 */
	private static int sCurrentSongIndex = -1;
	private static int sTotalSong;
	private static boolean sIsSongPlaying;
	private static int sStartOsimDefaultMusicIdx;
	
	/**
	 * Playlist kept by setDownloadPlayList and started by the play button in download mode; while
	 * it is null, that button does nothing.
	 */
	private static ArrayList<HashMap<String, String>> sDownloadSongList;
	
	private boolean mIsShuffle;
	private boolean mIsRepeat;
	private long mMusicTotalTime;
	/**
	 * Set when a seek-bar drag paused a playing song, so the end of the drag knows to resume it.
	 */
	private boolean mNeedResumePlaying;
	private boolean mIsDownloadMusicMode;
	private boolean mIsPlayingOsimMusic;

	private ImageView mRepeatBtn;
	private ImageView mBackwardBtn;
	private ImageView mForwardBtn;
	private View mOsimMusicBtn;
	private View mDeviceMusicBtn;
	private ImageView mShuffleBtn;
	private ImageView mPlayPauseBtn;
	private ImageView mPlayPauseIcon;
	private TextView mMusicPlayerTitle;
	private TextView mMusicNumberText;
	private TextView mMusicTotalTimeText;
	private TextView mMusicRemainTimeText;
	private TextView mPlayPauseText;
	private SeekBar mProgressSeekBar;
	private SeekBar mVolumeSeekBar;

	private AudioManager mAudioManager;
	private Context mContext;

	private Handler mHandler = new Handler();
	// get current song information in a fixed time
	private Runnable mStatusUpdateRunnable = new Runnable() {
		@Override
		public void run() {
			mHandler.removeCallbacks(mStatusUpdateRunnable);
			getCurrentSongInfo();
		}
	};

	public Musicplayer(Context context) {
		this(context, null);
	}

	public Musicplayer(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		mIsPlayingOsimMusic = true;
		// Being static, this resets the index for every player instance when a new one is built.
		sCurrentSongIndex = SONG_INDEX_RESUME;

		// Focus is needed for this view to receive the volume keys handled in onKeyDown.
		setFocusable(true);
		setFocusableInTouchMode(true);

		mAudioManager = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);

		// The layout must be inflated before setIsOsimMusicBtnSelected looks up its views.
		initView();

		// set default music tab as selected
		setIsOsimMusicBtnSelected(true);

		setUpIntentFilter();
	}

	// standalone layout: hide the library selection and close button
	public void setStandAlonePlayerLayout() {
		findViewById(R.id.music_player_content_layout).setBackgroundResource(
				R.drawable.music_player_bg_standalone);
		findViewById(R.id.music_player_library_select_layout).setVisibility(
				View.INVISIBLE);
		findViewById(R.id.music_player_close_btn_layout).setVisibility(
				View.INVISIBLE);
	}

	private void initView() {
		LayoutInflater.from(mContext).inflate(R.layout.view_music_player, this,
				true);
		mRepeatBtn = (ImageView) findViewById(R.id.music_player_repeat_btn);
		mRepeatBtn.setOnClickListener(this);
		mBackwardBtn = (ImageView) findViewById(R.id.music_player_backward_btn);
		mBackwardBtn.setOnClickListener(this);
		mPlayPauseBtn = (ImageView) findViewById(R.id.music_player_play_pause_btn);
		mPlayPauseBtn.setOnClickListener(this);
		mForwardBtn = (ImageView) findViewById(R.id.music_player_forward_btn);
		mForwardBtn.setOnClickListener(this);
		mShuffleBtn = (ImageView) findViewById(R.id.music_player_shuffle_btn);
		mShuffleBtn.setOnClickListener(this);
		
		mPlayPauseIcon = (ImageView) findViewById(R.id.music_player_play_pause_icon);
		mMusicPlayerTitle = (TextView) findViewById(R.id.music_player_current_song_title);
		mMusicNumberText = (TextView) findViewById(R.id.music_player_song_number_text);
		mMusicTotalTimeText = (TextView) findViewById(R.id.music_player_song_total_time);
		mPlayPauseText = (TextView) findViewById(R.id.music_player_play_pause_text);
		mMusicRemainTimeText = (TextView) findViewById(R.id.music_player_song_remain_time);
		
		mOsimMusicBtn = findViewById(R.id.music_player_osim_music_btn);
		mOsimMusicBtn.setOnClickListener(this);
		mDeviceMusicBtn = findViewById(R.id.music_player_device_music_btn);
		mDeviceMusicBtn.setOnClickListener(this);

		mProgressSeekBar = (SeekBar) findViewById(R.id.music_player_progress_seekbar);
		mProgressSeekBar
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar seekbar) {
						// download song not playing yet: ignore
						if (mIsDownloadMusicMode && !getIsPlayingDownloadSong()) {
							return;
						}
						
						if (mNeedResumePlaying) {
							mNeedResumePlaying = false;
							play();
							setPlayPauseBtn(true);
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekbar) {
						if (mIsDownloadMusicMode && !getIsPlayingDownloadSong()) {
							return;
						}
						
						/*
						 *  when song is playing and start tracking, current song should be paused 
						 *  for progress to change
						 */
						if (sIsSongPlaying) {
							mNeedResumePlaying = true;
							pause();
							setPlayPauseBtn(false);
						}
					}

					@Override
					public void onProgressChanged(SeekBar seekbar,
							int progress, boolean fromUser) {
						if (mIsDownloadMusicMode && !getIsPlayingDownloadSong()) {
							return;
						}
						
						if (fromUser) {
							// Progress is a percentage of the song, for example 25 on a 240000 ms
							// song seeks to 60000 ms. The song was paused in onStartTrackingTouch,
							// so it seeks while paused.
							seekTo((int) (mMusicTotalTime * progress / 100f));
						}
					}
				});

		mVolumeSeekBar = (SeekBar) findViewById(R.id.music_player_volume_seekbar);
		mVolumeSeekBar
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						if (fromUser) {
							int maxVolume = mAudioManager
									.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
							// Truncates, for example max 15 at progress 50 gives 7.
							int volume = (int) (maxVolume * progress / 100f);
							mAudioManager.setStreamVolume(
									AudioManager.STREAM_MUSIC, volume, 0);
						}
					}
				});

		detectAndSetCurrentVolume();
		// The volume can change outside this view, so the bar is synced again whenever focus
		// returns.
		setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					detectAndSetCurrentVolume();
				}
			}
		});
	}

	// set the seek bar to the current music volume of the device
	private void detectAndSetCurrentVolume() {
		int currentVolume = mAudioManager
				.getStreamVolume(AudioManager.STREAM_MUSIC);
		int maxVolume = mAudioManager
				.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// The float divide keeps the fraction, for example 7 of 15 gives 0.466…, so progress
		// becomes 46.
		float volumePercent = currentVolume / (maxVolume * 1f);
		int progress = (int) (volumePercent * 100f);
		mVolumeSeekBar.setProgress(progress);
	}

	/**
	 * Moves the volume bar 5 points per key press, clamped to 0–100, and consumes the event. For
	 * example, progress 98 plus 5 gives 103, clamped to 100, which sets the maximum volume.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP
				|| keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			int maxVolume = mAudioManager
					.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			int progress = mVolumeSeekBar.getProgress()
					+ (keyCode == KeyEvent.KEYCODE_VOLUME_UP ? VOLUME_SEEK_BAR_PROGRESS_PER_PRESS
							: -VOLUME_SEEK_BAR_PROGRESS_PER_PRESS);
			if (progress < 0) {
				progress = 0;
			}
			if (progress > 100) {
				progress = 100;
			}
			int volume = (int) (maxVolume * progress / 100f);

			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
			mVolumeSeekBar.setProgress(progress);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View target) {
		if (target == mRepeatBtn) {
			if (mIsDownloadMusicMode && !getIsPlayingDownloadSong()) {
				return;
			}
			
			isEnableRepeat(!mIsRepeat);
			// Backward stays disabled only at index 0 with neither repeat nor shuffle on, the same
			// rule the receiver applies.
			if (mIsRepeat) { // list repeat: can click backward and forward
				mForwardBtn.setEnabled(true);
				mBackwardBtn.setEnabled(true);
			} else if (sCurrentSongIndex == 0) {
				if (!mIsShuffle) { // no repeat, no shuffle: song index 0 can
									// not to backward
					mBackwardBtn.setEnabled(false);
				}
			}
		} else if (target == mBackwardBtn) {
			backward();
		} else if (target == mPlayPauseBtn) {
			if (mIsDownloadMusicMode && !getIsPlayingDownloadSong()) {
				if (sDownloadSongList == null) {
					return;
				}
				
				// The button is locked so a second press can't start the setup again before the
				// two delayed steps have run.
				mPlayPauseBtn.setEnabled(false); // disable it until set play list finish
				
				// set play list and resume music
				
				final int seekbarProgress = mProgressSeekBar.getProgress();
				setPlayList(sDownloadSongList, true);
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						// mMusicTotalTime is read when this runs, after the delay, so it can
						// reflect a broadcast that arrived in the meantime.
						seekTo((int) (mMusicTotalTime * seekbarProgress / 100f));
						play(SONG_INDEX_RESUME);
					}
				}, DOWNLAOD_MUSIC_FIRST_PLAY_DELAY); // wait for set playlist

				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						// Only after this do the download-mode guards stop blocking the seek bar,
						// repeat and shuffle.
						setIsPlayingDownloadSong(true);
						mPlayPauseBtn.setEnabled(true); // enable it
					}
				}, DOWNLAOD_MUSIC_FIRST_PLAY_DELAY * 4);
			} else {
				if (sTotalSong > 0) {
					if (sIsSongPlaying) { // current state
						pause();
					} else {
						play();
					}
					// sIsSongPlaying changes only when a broadcast arrives, so it still holds the
					// state before the click, and negating it shows the new state.
					setPlayPauseBtn(!sIsSongPlaying); // set the state of
														// playing as in
														// "onClick" method
				}
			}
		} else if (target == mForwardBtn) {
			forward();
		} else if (target == mShuffleBtn) {
			if (mIsDownloadMusicMode && !getIsPlayingDownloadSong()) {
				return;
			}
			
			isEnableShuffle(!mIsShuffle);
			if (!mIsShuffle) { 
				// no repeat, no shuffle: song index 0 can not to backward
				if (!mIsRepeat && sCurrentSongIndex == 0) {
					mBackwardBtn.setEnabled(false);
				}
			}
		} else if (target == mOsimMusicBtn) {
			// whether the selected default music has been downloaded
			boolean existDownloadedMusic = MusicHelper.isMusicDownloaded(mContext, "ca208f17-bc07-4907-9bd8-bb307a30bc0c")
					&& sStartOsimDefaultMusicIdx == OSIM_DEFAULT_MUSIC_IDX_BALANCE
					|| MusicHelper.isMusicDownloaded(mContext, "05b7c82a-1a6d-4ec8-84e8-4e4b46f3681e")
					&& sStartOsimDefaultMusicIdx == OSIM_DEFAULT_MUSIC_IDX_ENERGIZE
					|| MusicHelper.isMusicDownloaded(mContext, "4bf22dfa-9ad3-4308-a111-2d1c6d818620")
					&& sStartOsimDefaultMusicIdx == OSIM_DEFAULT_MUSIC_IDX_RELAX
					;
			String obbPath = FileHelper.getObbFilePath(mContext);
			// If the expansion file or the selected default track is present, the player switches
			// to the default list unless it is already on it. Otherwise MusicActivity is opened to
			// get the track.
			if (FileHelper.isFileExist(obbPath) || existDownloadedMusic) {
				if (!mIsPlayingOsimMusic) {
					mIsPlayingOsimMusic = true;
					setIsOsimMusicBtnSelected(true);
					setOsimMusicList(mContext, sStartOsimDefaultMusicIdx);
					resetCurrentSongIndex();
					getCurrentSongInfo();
				}
			} else {
				((Activity) mContext).startActivityForResult(new Intent(mContext,
						MusicActivity.class), REQUEST_CODE_DOWNLOAD_MUSIC);
			}

		} else if (target == mDeviceMusicBtn) {
			// The tab switches and the index resets before the picker opens, whatever the picker
			// later returns.
			setIsOsimMusicBtnSelected(false);
			mIsPlayingOsimMusic = false;
			resetCurrentSongIndex();

			((Activity) mContext).startActivityForResult(new Intent(mContext,
					DeviceMusicSelectActivity.class), REQUEST_CODE_SELECT_MP3);

		}
	}

	/**
	 * Only records the index; the list is loaded when setOsimMusicList runs or the default tab is
	 * clicked.
	 */
	public static void setStartOsimDefaultMusic(int defaultMusicIdx) {
		sStartOsimDefaultMusicIdx = defaultMusicIdx;
	}

	/** 
	 *  intent filter and broadcast receiver for musicplayer
	 */
	private IntentFilter mIntentFilter;
	/**
	 * Copies the service state into the static fields and the controls. The local index is used
	 * for the button rules and is stored in sCurrentSongIndex only at the end.
	 */
	private BroadcastReceiver mPlayerActionReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			if (ACTION_MUSIC_SERVICE_INFO.equals(intent.getAction())) {
				int currentSongIdx = intent.getIntExtra(EXTRA_CURRENT_SONG_INDEX, SONG_INDEX_RESUME);
				sIsSongPlaying = intent.getBooleanExtra(EXTRA_SONG_IS_PLAYING, false);
				setCurrentSongTitle(intent.getStringExtra(EXTRA_CURRENT_SONG_TITLE));
				// The duration is stored before the position is applied, because
				// setCurrentSongPosition scales by mMusicTotalTime.
				mMusicTotalTime = intent.getIntExtra(EXTRA_CURRENT_SONG_DURATION, 0);
				setSongTotalTime(mMusicTotalTime);
				sTotalSong = intent.getIntExtra(EXTRA_TOTAL_NUM_OF_SONG, 0);
				setSongNumber(currentSongIdx, sTotalSong);
				
				mIsShuffle = intent.getBooleanExtra(EXTRA_IS_SHUFFLE, false);
				mIsRepeat = intent.getBooleanExtra(EXTRA_IS_REPEAT, false);
				setShuffleBtn(mIsShuffle);
				setRepeatBtn(mIsRepeat);
				
				mIsPlayingOsimMusic = intent.getBooleanExtra(EXTRA_IS_PLAY_OSIM_SONG, true);
				setIsOsimMusicBtnSelected(mIsPlayingOsimMusic);
				
				setPlayPauseBtn(sIsSongPlaying);

				// Backward is enabled unless the song is first and neither repeat nor shuffle is
				// on; forward is enabled unless the service reports the last song.
				mBackwardBtn.setEnabled(currentSongIdx != 0 || mIsRepeat || mIsShuffle);
				mForwardBtn.setEnabled(!intent.getBooleanExtra(EXTRA_IS_LAST_SONG, false));
	
				setCurrentSongPosition(intent.getIntExtra(EXTRA_CURRENT_SONG_POS, 0));
				
				sCurrentSongIndex = currentSongIdx;

				if (sIsSongPlaying) {
					// Continues the polling loop; when the song is not playing, nothing is posted,
					// so the loop stops.
					mHandler.postDelayed(mStatusUpdateRunnable, STATUS_UPDATE_TIME);
				} else {
					setPlayPauseBtn(false);
				}
			}
		};
	};

	private void setUpIntentFilter() {
		mIntentFilter = new IntentFilter();
		mIntentFilter.addAction(ACTION_MUSIC_SERVICE_INFO);
	}

	public IntentFilter getIntentFilter() {
		return mIntentFilter;
	}

	public BroadcastReceiver getBroadcastReceiver() {
		return mPlayerActionReceiver;
	}

	// operate MusicPlayerService


	public static void setIsRepeat(boolean isRepeat) {
		MusicPlayerService.setIsRepeat(isRepeat);
	}

	public static void setIsShuffle(boolean isShuffle) {
		MusicPlayerService.setIsShuffle(isShuffle);
	}

	public static void play() {
		play(SONG_INDEX_RESUME);
	}
	
	/**
	 * Goes through the same download-mode path as pressing the play button.
	 */
	public void playFirstTimeDownloadSong() {
		onClick(mPlayPauseBtn);
	}

	// SONG_INDEX_RESUME resumes the current song
	public static void play(int index) {
		// Does nothing until a broadcast has reported at least one song; the other static controls
		// below use the same check.
		if (sTotalSong > 0) {
			MusicPlayerService.play(index);
		}
	}

	public static void pause() {
		if (sTotalSong > 0) {
			MusicPlayerService.pause();
		}
	}

	public static void stop() {
		if (sTotalSong > 0) {
			MusicPlayerService.stop();
		}
	}

	public static void backward() {
		if (sTotalSong > 0) {
			MusicPlayerService.backward();
		}
	}

	public static void forward() {
		if (sTotalSong > 0) {
			MusicPlayerService.forward();
		}
	}
	
	public static void setIsPlayingDownloadSong(boolean isPlayingDownloadSong) {
		MusicPlayerService.setIsPlayingDownloadSong(isPlayingDownloadSong);
	}
	
	public static boolean getIsPlayingDownloadSong() {
		return MusicPlayerService.getIsPlayingDownloadSong();
	}
	
	public void setIsDownloadMusicMode(boolean isDownloadMusicMode) {
		mIsDownloadMusicMode = isDownloadMusicMode;
		// Only the button images are reset; mIsShuffle and mIsRepeat stay as they were until the
		// next broadcast.
		if (isDownloadMusicMode) {
			// download music can just play now
			mBackwardBtn.setEnabled(false);
			mForwardBtn.setEnabled(false);
			setShuffleBtn(false);
			setRepeatBtn(false);
		}
	}
	
	public boolean getIsDownloadMusicMode() {
		return mIsDownloadMusicMode;
	}

	public void getCurrentSongInfo() {
		MusicPlayerService.getCurrentSongInfo();
	}

	/**
	 * Cancels a pending poll; a later broadcast reporting playing starts the loop again.
	 */
	public void stopGetSongInfo() {
		mHandler.removeCallbacks(mStatusUpdateRunnable);
	}

	public static void setOsimMusicList(Context context, int defaultMusicIdx) {
		sCurrentSongIndex = SONG_INDEX_RESUME;
		sStartOsimDefaultMusicIdx = defaultMusicIdx;
		
		// Passing true asks the service to start playing the new list.
		setPlayList(MusicHelper.getSongListFromSdcard(context, true, defaultMusicIdx), true);
	}

	public static void clearPlayList() {
		// Zeroing the total makes the static controls do nothing until a broadcast reports songs
		// again.
		sTotalSong = 0;
		MusicPlayerService.clearPlayList();
	}

	public static void setPlayList(
			ArrayList<HashMap<String, String>> songPlayList) {
		setPlayList(songPlayList, false);
	}
	
	public static void setPlayList(
			ArrayList<HashMap<String, String>> songPlayList, boolean startPlay) {
		MusicPlayerService.setSongPlayList(songPlayList, startPlay);
	}
	
	public static void setDownloadPlayList(
			ArrayList<HashMap<String, String>> songPlayList) {
		 sDownloadSongList = songPlayList;
	}

	private static ArrayList<HashMap<String, String>> getPlaylist() {
		return MusicPlayerService.getSongPlayList();
	}

	public static boolean isPlaylistSet() {
		return getPlaylist() != null;
	}

	public static boolean isPlaying() {
		return MusicPlayerService.getIsSongPlaying();
	}

	/**
	 *  set UI
	 */

	public void setCurrentSongTitle(String songTitle) {
		mMusicPlayerTitle.setText(songTitle);
	}

	public void setSongNumber(int currentSong, int totalSong) {
		// total song = 0, current song = 0; other case: current song = current song's index + 1
		int num = totalSong == 0 ? 0 : currentSong + 1;
		String text = String.format(getResources().getText(R.string.music_player_song_number).toString(), num, totalSong);
		mMusicNumberText.setText(text);
	}

	public void setSongTotalTime(long totalTime) {
		AppLog.e("set song total time: " + totalTime);
		mMusicTotalTime = totalTime;
		// Minutes, then the seconds left over, for example 125000 ms gives "02:05".
		mMusicTotalTimeText.setText(String.format(
				"%02d:%02d",
				TimeUnit.MILLISECONDS.toMinutes(totalTime),
				TimeUnit.MILLISECONDS.toSeconds(totalTime)
						- TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS
								.toMinutes(totalTime))));

	}

	public void setSongRemainTime(long currentTime) {
		// For example, a total of 125000 ms at position 30000 ms leaves 95000 ms, shown as
		// "-01:35".
		long remainTime = mMusicTotalTime - currentTime;
		mMusicRemainTimeText.setText(String.format(
		        "-%02d:%02d",
		        TimeUnit.MILLISECONDS.toMinutes((long) remainTime),
		        TimeUnit.MILLISECONDS.toSeconds((long) remainTime)
		                - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS
		                        .toMinutes((long) remainTime))));
	}
	
	public void setCurrentSongPosition(long currentTime) {
		// When the total is 0 or less, the position is forced to 0. Then 0/0f gives NaN, which
		// casts to progress 0.
		currentTime = mMusicTotalTime <= 0 ? 0 : currentTime;
		setSongRemainTime(currentTime);
		// The remaining-time text still updates, but the bar keeps the user's chosen start
		// position until the downloaded song plays.
		if (mIsDownloadMusicMode && !getIsPlayingDownloadSong()) {
			return;
		}
		int progress = (int) (currentTime / (mMusicTotalTime * 1f) * 100);
		mProgressSeekBar.setProgress(progress);
	}

	private void seekTo(int milisecond) {
		MusicPlayerService.seekTo(milisecond);
	}

	public void setPlayPauseBtn(boolean isPlaying) {
		mPlayPauseBtn
				.setImageResource(isPlaying ? R.drawable.music_player_pause
						: R.drawable.music_player_play);
		mPlayPauseIcon
				.setImageResource(isPlaying ? R.drawable.music_player_playing
						: R.drawable.music_player_pausing);
		mPlayPauseText
				.setText(isPlaying ? R.string.music_player_playing
						: R.string.music_player_paused);
	}

	private void isEnableShuffle(boolean enable) {
		mIsShuffle = enable;
		setShuffleBtn(mIsShuffle);
		setIsShuffle(enable);
	}

	private void isEnableRepeat(boolean enable) {
		mIsRepeat = enable;
		setRepeatBtn(mIsRepeat);
		setIsRepeat(enable);
	}

	private void setShuffleBtn(boolean isShuffle) {
		// true selects the _unpress drawable and false selects _onpress; setRepeatBtn uses the
		// same mapping.
		mShuffleBtn
				.setImageResource(isShuffle ? R.drawable.music_player_shuffle_unpress
						: R.drawable.music_player_shuffle_onpress);
	}

	private void setRepeatBtn(boolean isRepeat) {
		mRepeatBtn
				.setImageResource(isRepeat ? R.drawable.music_player_repeat_unpress
						: R.drawable.music_player_repeat_onpress);
	}

	/**
	 * The two tabs always show opposite states: the selected tab gets the onpress image and text
	 * color, and the other tab gets the plain ones.
	 */
	public void setIsOsimMusicBtnSelected(boolean isSelected) {
		((ImageView) findViewById(R.id.music_player_osim_music_img))
		.setImageResource(isSelected ? R.drawable.music_player_osim_music_onpress
				: R.drawable.music_player_osim_music_unpress);
		((ImageView) findViewById(R.id.music_player_device_music_img))
				.setImageResource(isSelected ? R.drawable.music_player_device_music_unpress
						: R.drawable.music_player_device_music_onpress);
		((TextView) findViewById(R.id.music_player_osim_music_btn_text))
				.setTextColor(mContext.getResources().getColor(isSelected ? R.color.music_player_tab_onpress_text
						: R.color.music_player_text));
		((TextView) findViewById(R.id.music_player_device_music_btn_text))
				.setTextColor(mContext.getResources().getColor(isSelected ? R.color.music_player_text
						: R.color.music_player_tab_onpress_text));
	}

	public static void resetCurrentSongIndex() {
		sCurrentSongIndex = SONG_INDEX_RESUME;
	}
	
}
