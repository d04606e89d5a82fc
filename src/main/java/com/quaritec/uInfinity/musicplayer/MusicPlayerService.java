package com.quaritec.uInfinity.musicplayer;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;

import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.quaritec.uInfinity.util.AppLog;
import com.quaritec.uInfinity.util.FileHelper;
import com.quaritec.uInfinity.util.MusicHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * This is used to control music playback.
 */
public class MusicPlayerService extends Service {

    /**
     * The context used in this service. Make sure it's the application context.
     */
    private static Context sContext;

    private static AudioManager sAudioManager;

    private static MediaPlayer sMediaPlayer;

    private static ArrayList<HashMap<String, String>> sSongPlaylist;

    private static int sCurrentSongIndex;

    private boolean mNeedResumeFromOffHook;

    private IntentFilter mIntentFilter;

    private static boolean[] sSongPlayedArray;

    private static int sPlayedRandomSong;

    private static boolean sIsShuffle;
    private static boolean sIsRepeat;

    private static boolean sIsPlayOsimSong;

    private static boolean sIsSongListSetDone;

    private static boolean sIsPlayingDownloadSong;

    private static boolean sIsPlayerPrepared;

    private static MediaPlayer.OnCompletionListener sOnCompletionListener = new MediaPlayer.OnCompletionListener() {

        @Override
        public void onCompletion(MediaPlayer mp) {
            // Called with true, so the next song starts, except after the last song with repeat
            // off.
            forward(true);
        }
    };

    private static AudioManager.OnAudioFocusChangeListener sOnAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            // Pause playback
            AppLog.e("focusChange: " + focusChange);
            // Only permanent focus loss pauses playback; transient losses are ignored. The
            // broadcast lets the UI show the paused state.
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                AppLog.e("Music player: AudioManager.AUDIOFOCUS_LOSS");
                pause();
                broadcastCurrentSongInfo();
            }
        }
    };

    private BroadcastReceiver mPhoneStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(intent.getAction())) {
                String phoneState = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
                AppLog.e("phone state changed: " + phoneState);

                // we want to stop/pause music player for incoming call.
                if (phoneState.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)
                        || phoneState.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                    // The flag is set only when music was actually playing. When ringing is
                    // followed by off-hook, the second event sees paused playback and leaves the
                    // flag true.
                    if (sMediaPlayer != null && sMediaPlayer.isPlaying()) {
                        mNeedResumeFromOffHook = true;
                        pause();
                    }
                    broadcastCurrentSongInfo();
                } else if (phoneState.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                    if (mNeedResumeFromOffHook) {
                        mNeedResumeFromOffHook = false;
                        // -1 resumes from the paused position instead of restarting the song.
                        play(-1);
                    }
                }
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        AppLog.e("music player service onCreate");
        // The static fields outlive the service, so they hold the application context rather than
        // the service itself. onDestroy clears it.
        sContext = getApplicationContext();

        sAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        sAudioManager.requestAudioFocus(sOnAudioFocusChangeListener, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);

        // register phone receiver to handle incoming call while playing music.
        registerPhoneReceiver();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppLog.e("music player service onDestroy");
        sAudioManager.abandonAudioFocus(sOnAudioFocusChangeListener);
        unregisterPhoneReceiver();
        sContext = null;
        if (sMediaPlayer != null) {
            sMediaPlayer.reset();
            sMediaPlayer.release();
            sMediaPlayer = null;
        }
        sAudioManager = null;
    }

    /**
     * Register phone receiver to managed incoming telephony.
     */
    private void registerPhoneReceiver() {
        mIntentFilter = new IntentFilter();
        mIntentFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        registerReceiver(mPhoneStateReceiver, mIntentFilter);
    }

    private void unregisterPhoneReceiver() {
        unregisterReceiver(mPhoneStateReceiver);
    }

    /**
     * Set the play list and prepare its first song.
     * @param songPlaylist songs to play.
     * @param isPlayOsimSong True if play Osim song, otherwise play device song.
     */
    public static void setSongPlayList(ArrayList<HashMap<String, String>> songPlaylist,
            boolean isPlayOsimSong) {
        // Broadcasts are suppressed until the first song is prepared, so the UI never reads a
        // half-built playlist.
        sIsSongListSetDone = false;
        sCurrentSongIndex = 0;
        sIsPlayOsimSong = isPlayOsimSong;
        sSongPlaylist = songPlaylist;
        // Song 0 starts out marked as played with a count of 1, because it is the song prepared
        // here. An empty list throws on this index.
        sSongPlayedArray = new boolean[songPlaylist.size()];
        Arrays.fill(sSongPlayedArray, false);
        sSongPlayedArray[0] = true;
        sPlayedRandomSong = 1;

        // create media player and init
        if (sMediaPlayer != null) {
            // The previous player is released before the new one is created, so only one native
            // player is held at a time.
            sMediaPlayer.reset();
            sMediaPlayer.release();
        }
        sMediaPlayer = new MediaPlayer();
        sMediaPlayer.setOnCompletionListener(sOnCompletionListener);

        // prepare first song
        if (setMediaPlayerDataSource(0)) {
            prepareMediaPlayer();
        }
        sIsSongListSetDone = true;

        broadcastCurrentSongInfo();
    }

    /**
     * Clear the current play list, by stoping, releasing and initing again media player.
     */
    public static void clearPlayList() {
        if (sMediaPlayer != null) {
            sMediaPlayer.reset();
            sMediaPlayer.release();
        }
        // The new player gets no completion listener, so finished songs no longer advance until
        // setSongPlayList runs again.
        sMediaPlayer = new MediaPlayer();
        sIsPlayerPrepared = false;
        sIsPlayOsimSong = true;
        sSongPlaylist = null;
    }

    public static ArrayList<HashMap<String, String>> getSongPlayList() {
        return sSongPlaylist;
    }

    /**
     * 
     * @param index of the song in the playlist to be played. If index = -1, the current song will
     *            be played.
     */
    protected static void play(int index) {
        AppLog.e("music service - play: " + index);

        // Request audio focus for playback
        sAudioManager.requestAudioFocus(sOnAudioFocusChangeListener,
        // Use the music stream.
                AudioManager.STREAM_MUSIC,
                // Request permanent focus.
                AudioManager.AUDIOFOCUS_GAIN);

        boolean isContinuingCurrentSong = false;
        boolean isSwitchingSong = false;
        // -1 continues the current song where it stopped; any other index becomes the current
        // song.
        if (index == -1) {
            index = sCurrentSongIndex;
            isContinuingCurrentSong = true;
        } else {
            isSwitchingSong = sCurrentSongIndex != index;
            sCurrentSongIndex = index;
        }
        if (isContinuingCurrentSong) {
            if (sIsPlayerPrepared) {
                sMediaPlayer.start();
            }
        } else {
            // reset media player if it's playing another song
            if (isSwitchingSong) { // switch to another song; setPlaySong also broadcasts it
                setPlaySong(sCurrentSongIndex, true);
                return;
            } else if (sIsPlayerPrepared) {
                sMediaPlayer.seekTo(0);
                sMediaPlayer.start();
            }

        }

        broadcastCurrentSongInfo();
    }

    protected static void pause() {
        AppLog.e("music service - pause");
        if (sMediaPlayer != null && sMediaPlayer.isPlaying()) {
            // Focus is abandoned only when something was actually playing.
            sAudioManager.abandonAudioFocus(sOnAudioFocusChangeListener);
            sMediaPlayer.pause();
        }
    }

    protected static void stop() {
        AppLog.e("music service - stop");
        if (sMediaPlayer != null && sMediaPlayer.isPlaying()) {
            sAudioManager.abandonAudioFocus(sOnAudioFocusChangeListener);
            sMediaPlayer.stop();
            // After reset the player is idle and needs a new data source and prepare before it can
            // start again.
            sMediaPlayer.reset();
            sIsPlayerPrepared = false;
        }
    }

    protected static void forward() {
        forward(sMediaPlayer.isPlaying());
    }

    /**
     * go to next song, which is based on current state: shuffle, repeat, etc and current track
     * index.
     * @param isPlayingState playing true if the current song is in "playing" state or false for
     *            "stopped" state.
     */
    protected static void forward(boolean isPlayingState) {
        AppLog.e("music service - forward");

        // With shuffle off, the last song wraps to index 0. The new song starts only when repeat
        // is on and the player was playing. Example: 5 songs at index 4 with repeat off loads song
        // 0 paused.
        if (sCurrentSongIndex == sSongPlaylist.size() - 1 && !sIsShuffle) {
            // wrap to the first song after the last one; keep playing only if repeat is on.
            sCurrentSongIndex = 0;
            setPlaySong(0, (sIsRepeat && isPlayingState) ? true : false);
        } else if (sIsShuffle) {
            setPlaySong(sCurrentSongIndex = getRandomUnPlayedSong(), isPlayingState);
        } else {
            // Clamped so the index never passes the last song.
            sCurrentSongIndex = Math.min(sCurrentSongIndex + 1, sSongPlaylist.size() - 1);
            setPlaySong(sCurrentSongIndex, isPlayingState);
        }
    }

    protected static void backward() {
        backward(sMediaPlayer.isPlaying());
    }

    /**
     * Go to previous song, which is based on current state: shuffle, repeat, etc and the current
     * track index.
     * @param isPlaying true if the current song is also in "playing" state or false for "stopped"
     *            state.
     */
    protected static void backward(boolean isPlaying) {
        AppLog.e("music service - backward");

        // Only with repeat on does index 0 go back to the last song. Otherwise Math.max keeps it
        // at 0. In shuffle mode a random unplayed song is chosen rather than the previous one.
        if (sCurrentSongIndex == 0 && sIsRepeat && !sIsShuffle) {
            sCurrentSongIndex = sSongPlaylist.size() - 1;
            setPlaySong(sCurrentSongIndex, isPlaying);
        } else if (sIsShuffle) {
            setPlaySong(sCurrentSongIndex = getRandomUnPlayedSong(), isPlaying);
        } else {
            sCurrentSongIndex = Math.max(sCurrentSongIndex - 1, 0);
            setPlaySong(sCurrentSongIndex, isPlaying);
        }
    }

    protected static void setIsRepeat(boolean isRepeat) {
        AppLog.e("music service - setIsRepeat: " + isRepeat);
        sIsRepeat = isRepeat;
    }

    protected static void setIsShuffle(boolean isShuffle) {
        AppLog.e("music service - setIsShuffle: " + isShuffle);
        sIsShuffle = isShuffle;
    }

    protected static void seekTo(int progress) {
        if (sMediaPlayer != null) {
            sMediaPlayer.seekTo(progress);
        }
    }

    /**
     * Set the data source to media player.
     * @param index of song to set. It's index of song in Play list.
     * @return true if the data source was set, false otherwise; errors are printed.
     */
    private static boolean setMediaPlayerDataSource(int index) {
        sIsPlayerPrepared = false;
        HashMap<String, String> song = sSongPlaylist.get(index);
        try {
            boolean isObbFileExist = FileHelper.isFileExist(FileHelper.getObbFilePath(sContext));
            // The OBB zip is used only for songs marked as default music, and only when the OBB
            // file exists. In that case DATA is an entry name inside the zip; otherwise it is a
            // path. A song missing the flag key throws, the exception is printed, and no source is
            // set.
            if (!song.get("KEY_IS_OSIM_DEFAULT_MUSIC").equals(
                    "VALUE_IS_OSIM_DEFAULT_MUSIC_TRUE")
                    || !isObbFileExist) {
                sMediaPlayer.setDataSource(song.get(MediaStore.Audio.Media.DATA));
            } else {

                ZipResourceFile zipResourceFile = new ZipResourceFile(
                        FileHelper.getObbFilePath(sContext));
                AssetFileDescriptor afd = zipResourceFile.getAssetFileDescriptor(song
                        .get(MediaStore.Audio.Media.DATA));
                sMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
                        afd.getLength());
                afd.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Prepare media player; errors are only printed.
     */
    private static void prepareMediaPlayer() {
        try {
            // Synchronous prepare blocks the calling thread until the source is ready. Failures
            // are printed and leave sIsPlayerPrepared false, so callers skip starting.
            sMediaPlayer.prepare();
            sIsPlayerPrepared = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Broadcast current song info to support music player activity.
     */
    private static void broadcastCurrentSongInfo() {
        if (!sIsSongListSetDone)
            return;
        try {
            // Construct an Intent tying it to the ACTION
            Intent intent = new Intent("com.quaritec.uInfinity.musicplayer.ACTION_SET_CURRENT_SONG_INFO");
            intent.putExtra("EXTRA_CURRENT_SONG_INDEX", sCurrentSongIndex);
            // Osim songs take their title from the server id in the current language. Device songs
            // use DISPLAY_NAME.
            intent.putExtra("EXTRA_CURRENT_SONG_TITLE", sIsPlayOsimSong
                    ? MusicHelper.getCurrentLanguageMusicName(sContext, sSongPlaylist.get(
                            sCurrentSongIndex).get("KEY_MUSIC_SERVER_ID"))
                    : sSongPlaylist.get(sCurrentSongIndex).get(MediaStore.MediaColumns.DISPLAY_NAME));
            intent.putExtra("EXTRA_CURRENT_SONG_DURATION",
                    sMediaPlayer.getDuration());
            intent.putExtra("EXTRA_CURRENT_SONG_POS",
                    sMediaPlayer.getCurrentPosition());
            intent.putExtra("EXTRA_TOTAL_NUM_OF_SONG", sSongPlaylist.size());
            intent.putExtra("EXTRA_SONG_IS_PLAYING", sMediaPlayer.isPlaying());
            intent.putExtra("EXTRA_IS_SHUFFLE", sIsShuffle);
            intent.putExtra("EXTRA_IS_REPEAT", sIsRepeat);
            intent.putExtra("EXTRA_IS_LAST_SONG", isPlayingLastSong());
            intent.putExtra("EXTRA_IS_PLAY_OSIM_SONG", sIsPlayOsimSong);

            sContext.sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected static void getCurrentSongInfo() {
        broadcastCurrentSongInfo();
    }

    protected static boolean getIsSongPlaying() {
        if (sMediaPlayer == null) {
            return false;
        } else {
            return sMediaPlayer.isPlaying();
        }
    }

    private static void setPlaySong(int songIndex, boolean isPlay) {
        try {
            // Stop and then reset return the player to its idle state, which setDataSource needs
            // before a new source can be loaded.
            if (sIsPlayerPrepared) {
                sMediaPlayer.stop();
            }
            sMediaPlayer.reset();
            if (setMediaPlayerDataSource(sCurrentSongIndex)) {
                prepareMediaPlayer();
            }
            if (isPlay && sIsPlayerPrepared) {
                sMediaPlayer.start();
            }
            broadcastCurrentSongInfo();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Get the random song index which is not on list of already played song index.
     * This is called when moving forward or backward in shuffle mode.
     * @return index of the song to play next.
     */
    private static int getRandomUnPlayedSong() {
        // Picks a random index first; if that song was already played, takes the lowest unplayed
        // index other than the current one. If none qualifies, the played random index is kept. An
        // empty playlist gives index 0 and throws on the array read.
        int unPlayedSongIndex, max = sSongPlaylist.size();
        unPlayedSongIndex = (int) (Math.random() * max); // initial value to select the next song.
        boolean isPlayedThisSong = sSongPlayedArray[unPlayedSongIndex]; // check if the initial song
                                                                        // has been played.
        if (isPlayedThisSong) {
            // assign a new random song to play if the initial song has been played.
            for (int i = 0; i < max; i++) {
                if (!sSongPlayedArray[i] && i != sCurrentSongIndex) {
                    unPlayedSongIndex = i;
                    break;
                }
            }
        }
        // Marks the pick and counts it. Example with 3 songs: setSongPlayList leaves the count at
        // 1, and two shuffle picks raise it to 3, which triggers the reset in
        // resetRandomSongIfNecessary.
        sSongPlayedArray[unPlayedSongIndex] = true; // mark the song will be played.
        sPlayedRandomSong++;
        resetRandomSongIfNecessary(unPlayedSongIndex);
        return unPlayedSongIndex;
    }

    /**
     * Reset random song array if all of the song in array have been played.
     * @param selectedIndex index of the song just selected, kept marked as played.
     */
    private static void resetRandomSongIfNecessary(int selectedIndex) {
        // Clears every mark except the song just chosen, so the next shuffle round never starts by
        // repeating it.
        if (isLastRandomSong()) {
            sPlayedRandomSong = 0;
            Arrays.fill(sSongPlayedArray, false);
            sSongPlayedArray[selectedIndex] = true; // reassign last random song
            sPlayedRandomSong = 1; // reassign number of random song
        }
    }

    private static boolean isPlayingLastSong() {
        // Reports the last song only in plain sequential mode, since repeat or shuffle always has
        // a next song.
        return !sIsRepeat && !sIsShuffle && sCurrentSongIndex == sSongPlaylist.size() - 1;
    }

    private static boolean isLastRandomSong() {
        return sPlayedRandomSong >= sSongPlayedArray.length;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is controlled through its static methods.
        return null;
    }

    public static void setIsPlayingDownloadSong(boolean isPlayingDownloadedSong) {
        sIsPlayingDownloadSong = isPlayingDownloadedSong;
    }

    public static boolean getIsPlayingDownloadSong() {
        return sIsPlayingDownloadSong;
    }

}
