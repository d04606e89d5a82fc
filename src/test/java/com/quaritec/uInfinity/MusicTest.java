/*
 * Drives the app's music screens with Robolectric: the track list, downloading a free track from
 * the local web server, buying a paid one, playing the bundled tracks from the expansion file, and
 * the shared player with device songs, repeat, shuffle and volume. openMusicList starts the web
 * server before going home and waits for the list's adapter, and openTrack opens a row's playback
 * screen. The player is checked through its texts and Musicplayer.isPlaying(). Player modes are
 * statics of MusicPlayerService and files stay in the OBB folder, so tearDown resets both after
 * each test.
 */
package com.quaritec.uInfinity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.quaritec.uInfinity.musicplayer.DeviceMusicSelectActivity;
import com.quaritec.uInfinity.musicplayer.MusicPlayerService;
import com.quaritec.uInfinity.musicplayer.Musicplayer;
import com.quaritec.uInfinity.util.AppSettings;
import com.quaritec.uInfinity.util.FileHelper;
import com.quaritec.uInfinity.util.MusicHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class MusicTest {
	/**
	 * Track ids from which MusicHelper builds the local file path of each downloadable track.
	 */
	private static final String OCEAN_ID = "e6a41b2c-3d5f-4a78-9b0c-1d2e3f4a5b6c";
	private static final String FOREST_ID = "f7b52c3d-4e60-4b89-ac1d-2e3f4a5b6c7d";

	/**
	 * A new host per test; tearDown shuts it down.
	 */
	private final PhoneHost phone = new PhoneHost();

	@After
	public void tearDown() {
		phone.shutdown();
		// Clears the file descriptor transform that defaultTracksPlayFromTheExpansionFile
		// installs.
		DataSource.reset();
		// the player's modes live in statics of the app's process; the next test starts as a new process would
		ReflectionHelpers.setStaticField(MusicPlayerService.class, "sIsRepeat", false);
		ReflectionHelpers.setStaticField(MusicPlayerService.class, "sIsShuffle", false);
		// and on a phone without the app's files: shared storage outlives the test's app
		for (File file : RuntimeEnvironment.getApplication().getObbDir().listFiles()) {
			file.delete();
		}
	}

	/**
	 * The free track in row 3 downloads after confirmation, plays without a tap, and is then
	 * marked downloaded in the list.
	 */
	@Test
	public void freeServerTrackDownloadsIntoTheObbFolderAndPlays() throws Exception {
		ListView list = openMusicList(false);
		// Five rows; rows 0 to 2 are the bundled tracks checked in
		// defaultTracksPlayFromTheExpansionFile.
		assertEquals(5, list.getAdapter().getCount());
		assertFalse(isDownloaded(list, 3));
		MusicPlaybackActivity playback = openTrack(list, 3, "Ocean Calm");
		// A free track not yet downloaded offers Download instead of a price.
		assertEquals(playback.getString(R.string.music_playback_download), text(R.id.music_playback_buy_btn_text));

		phone.click(R.id.music_playback_buy_btn);
		confirmDownload();
		File track = new File(MusicHelper.getOsimMusicFilePath(playback, OCEAN_ID));
		// The file appearing at the helper's path shows the download finished.
		phone.waitUntil(track::exists, 5000, "the downloaded track");
		// the track lands in the app's own OBB folder
		assertEquals(playback.getObbDir(), track.getParentFile());
		// No play tap follows: the test expects playback to begin by itself within 4.5 s of the
		// file existing.
		phone.run(4500);
		assertTrue(Musicplayer.isPlaying());
		assertEquals("Ocean Calm", text(R.id.music_player_current_song_title));
		assertEquals(View.INVISIBLE, playback.findViewById(R.id.music_playback_purchase_btn_layout).getVisibility());
		// The unfinished-download record is empty once the download completes.
		assertEquals("", AppSettings.getUnFinishDownloadMusic(playback));

		phone.click(R.id.music_player_play_pause_btn);
		phone.run(600);
		assertFalse(Musicplayer.isPlaying());
		assertEquals(playback.getString(R.string.music_player_paused), text(R.id.music_player_play_pause_text));

		phone.click(R.id.top_panel_back_btn);
		phone.waitFor(MusicActivity.class, 2000);
		// Back on the list, the row's KEY_IS_DOWNLOADED flag is now true.
		assertTrue(isDownloaded(list, 3));
	}

	/**
	 * A download that cannot reach the server shows the failure notice in the playback dialog and
	 * leaves neither a file nor an unfinished record.
	 */
	@Test
	public void failedDownloadLeavesNoFileAndTellsTheUser() throws Exception {
		ListView list = openMusicList(false);
		MusicPlaybackActivity playback = openTrack(list, 3, "Ocean Calm");
		// the phone loses its way to the server: nothing listens where its requests go now
		try (ServerSocket closed = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
			// The socket closes when the try block ends, so the port set as the HTTP proxy has no
			// listener and connections to it are refused.
			System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		}
		phone.click(R.id.music_playback_buy_btn);
		confirmDownload();
		phone.waitUntil(() -> playback.getString(R.string.music_download_failed)
				.equals(text(R.id.massage_program_info_dialog_program_message_text)), 5000, "the failed-download notice");
		assertFalse(new File(MusicHelper.getOsimMusicFilePath(playback, OCEAN_ID)).exists());
		assertEquals("", AppSettings.getUnFinishDownloadMusic(playback));
		assertFalse(Musicplayer.isPlaying());
		phone.click(R.id.massage_program_info_dialog_cancel_btn);
		// Cancel hides the dialog and shows the buy button again.
		assertEquals(View.GONE, playback.findViewById(R.id.music_playback_dialog_layout).getVisibility());
		assertEquals(View.VISIBLE, playback.findViewById(R.id.music_playback_purchase_btn_layout).getVisibility());
	}

	/**
	 * In the Luxe list the paid track in row 4 shows its price; the purchase flow alone changes
	 * nothing until a purchase update arrives.
	 */
	@Test
	public void paidTrackStaysUnpaidUntilTheStoreReportsAPurchase() throws Exception {
		ListView list = openMusicList(true);
		MusicPlaybackActivity playback = openTrack(list, 4, "Forest Rain");
		// The buy text formats the price 0.99 into massage_program_info_buy.
		assertEquals(playback.getString(R.string.massage_program_info_buy, 0.99), text(R.id.music_playback_buy_btn_text));
		File track = new File(MusicHelper.getOsimMusicFilePath(playback, FOREST_ID));

		// the store answers unpaid: the flow ends without a purchase, and the buy button stays
		phone.click(R.id.music_playback_buy_btn);
		phone.run(1000);
		assertEquals(View.GONE, playback.findViewById(R.id.music_playback_dialog_layout).getVisibility());
		assertEquals(View.VISIBLE, playback.findViewById(R.id.music_playback_purchase_btn_layout).getVisibility());
		assertFalse(track.exists());
		assertFalse(Musicplayer.isPlaying());

		// a purchase reported by the store starts the download, as on the program info screens
		Purchase purchase = new Purchase("{\"productId\":\"com.quaritec.uinfinity.music.forest\","
				+ "\"purchaseToken\":\"token-1\",\"purchaseState\":1}", "");
		// The billing listener is a private field, read by reflection and called as the store
		// would call it, with an OK result.
		MusicPlaybackActivity.MyBillingImpl billing = ReflectionHelpers.getField(playback, "myBillingImpl");
		billing.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(),
				Arrays.asList(purchase));
		phone.waitUntil(track::exists, 5000, "the bought track");
		phone.run(4500);
		assertTrue(Musicplayer.isPlaying());
		assertEquals("Forest Rain", text(R.id.music_player_current_song_title));
	}

	/**
	 * The bundled tracks need no download: the expansion file is copied from the assets, and
	 * playback opens a track inside it through a file descriptor at an offset.
	 */
	@Test
	public void defaultTracksPlayFromTheExpansionFile() throws Exception {
		// A thread-safe list, so offsets recorded on any thread are seen here.
		final List<Long> descriptorOffsets = new CopyOnWriteArrayList<>();
		// Robolectric's DataSource turns each descriptor and offset into a key; this transform
		// also records the offset.
		DataSource.setFileDescriptorTransform((fd, offset) -> {
			descriptorOffsets.add(offset);
			return "descriptor@" + offset;
		});
		ListView list = openMusicList(false);
		File obb = new File(FileHelper.getObbFilePath(list.getContext()));
		assertTrue(obb.exists());
		// The OBB file holds the same bytes as the asset it is copied from.
		assertArrayEquals(Files.readAllBytes(new File("src/main/assets/main.11.com.quaritec.uInfinity.obb").toPath()),
				Files.readAllBytes(obb.toPath()));
		for (int row = 0; row < 3; row++) {
			assertTrue(isDownloaded(list, row));
		}

		openTrack(list, 0, "Balance");
		assertEquals(View.INVISIBLE, phone.top().findViewById(R.id.music_playback_purchase_btn_layout).getVisibility());
		phone.click(R.id.music_player_play_pause_btn);
		phone.run(600);
		assertTrue(Musicplayer.isPlaying());
		assertEquals("Balance", text(R.id.music_player_current_song_title));
		// played through a descriptor over an entry inside the zip, not from a file of its own
		assertFalse(descriptorOffsets.isEmpty());
		assertTrue(descriptorOffsets.get(descriptorOffsets.size() - 1) > 0);
	}

	/**
	 * Device songs chosen in the player replace the playlist with two songs; forward stops at the
	 * last song without repeat, and backward returns.
	 */
	@Test
	public void deviceSongsJoinThePlaylistAndPlay() throws Exception {
		phone.toHome(false, false);
		phone.click(R.id.home_screen_menu_massage);
		phone.waitFor(MassageProgramListActivity.class, 2000);
		((ListView) phone.top().findViewById(R.id.massage_program_list_view)).performItemClick(null, 0, 0);
		MassageProgramInfoActivity info = phone.waitFor(MassageProgramInfoActivity.class, 2000);
		phone.run(1000);
		assertEquals("Balance", text(R.id.music_player_current_song_title));
		phone.click(R.id.massage_program_info_music_player_toggle_btn);
		phone.run(1000);

		phone.click(R.id.music_player_device_music_btn);
		DeviceMusicSelectActivity select = phone.waitFor(DeviceMusicSelectActivity.class, 2000);
		ListView songs = (ListView) select.findViewById(R.id.device_music_select_list_view);
		// Three songs on the device; choosing the first and third makes a playlist of two, shown
		// as 1/2.
		assertEquals(3, songs.getAdapter().getCount());
		songs.getChildAt(0).findViewById(R.id.device_music_selection_image).performClick();
		songs.getChildAt(2).findViewById(R.id.device_music_selection_image).performClick();
		phone.click(R.id.top_panel_done_btn);
		phone.waitFor(MassageProgramInfoActivity.class, 2000);
		phone.run(600);
		assertEquals("Morning Walk.mp3", text(R.id.music_player_current_song_title));
		assertEquals("1/2", text(R.id.music_player_song_number_text));

		phone.click(R.id.music_player_play_pause_btn);
		phone.run(600);
		assertTrue(Musicplayer.isPlaying());
		phone.click(R.id.music_player_forward_btn);
		phone.run(600);
		assertEquals("Night Rain.mp3", text(R.id.music_player_current_song_title));
		assertEquals("2/2", text(R.id.music_player_song_number_text));
		assertTrue(Musicplayer.isPlaying());
		// the last song without repeat: next is off
		assertFalse(info.findViewById(R.id.music_player_forward_btn).isEnabled());
		phone.click(R.id.music_player_backward_btn);
		phone.run(600);
		assertEquals("Morning Walk.mp3", text(R.id.music_player_current_song_title));
		phone.click(R.id.music_player_play_pause_btn);
		phone.run(600);
		assertFalse(Musicplayer.isPlaying());
		assertEquals(info.getString(R.string.music_player_paused), text(R.id.music_player_play_pause_text));
	}

	/**
	 * On the manual selection screen the player wraps with repeat, moves to an unplayed song with
	 * shuffle, and maps the volume bar onto the music stream.
	 */
	@Test
	public void repeatShuffleAndVolumeOnTheManualPlayer() throws Exception {
		phone.toHome(false, false);
		phone.click(R.id.home_screen_menu_manual);
		phone.waitFor(ManualMassageTutorialActivity.class, 2000);
		phone.click(R.id.top_panel_done_btn);
		Activity manual = phone.waitFor(ManualMassageSelectionActivity.class, 2000);
		phone.run(1000);
		phone.click(R.id.manual_massage_selection_music_player_toggle_btn);
		phone.run(1000);
		assertEquals("1/3", text(R.id.music_player_song_number_text));
		phone.click(R.id.music_player_play_pause_btn);
		phone.run(600);
		assertTrue(Musicplayer.isPlaying());
		// the first song without repeat or shuffle: previous is off
		assertFalse(manual.findViewById(R.id.music_player_backward_btn).isEnabled());

		// repeat: previous from the first song goes round to the last, next from the last to the first
		phone.click(R.id.music_player_repeat_btn);
		assertTrue(manual.findViewById(R.id.music_player_backward_btn).isEnabled());
		phone.click(R.id.music_player_backward_btn);
		phone.run(600);
		assertEquals("3/3", text(R.id.music_player_song_number_text));
		assertEquals("Relax", text(R.id.music_player_current_song_title));
		assertTrue(manual.findViewById(R.id.music_player_forward_btn).isEnabled());
		phone.click(R.id.music_player_forward_btn);
		phone.run(600);
		assertEquals("1/3", text(R.id.music_player_song_number_text));
		assertTrue(Musicplayer.isPlaying());

		// shuffle: next picks a song not yet played
		phone.click(R.id.music_player_repeat_btn);
		phone.click(R.id.music_player_shuffle_btn);
		phone.click(R.id.music_player_forward_btn);
		phone.run(600);
		// From song 1 of 3, shuffle must land on 2 or 3.
		assertFalse("1/3".equals(text(R.id.music_player_song_number_text)));
		assertTrue(Musicplayer.isPlaying());

		// volume: dragging the bar sets the music stream's volume in proportion
		SeekBar volume = (SeekBar) manual.findViewById(R.id.music_player_volume_seekbar);
		drag(volume, 0.8f);
		AudioManager audio = (AudioManager) manual.getSystemService(Activity.AUDIO_SERVICE);
		int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// The expected volume is max times the bar's percentage, truncated; a max of 15 and
		// progress 80 give 12.
		assertEquals((int) (max * volume.getProgress() / 100f), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		// A lift at 80% of the width must land within 5 of progress 80.
		assertTrue(Math.abs(volume.getProgress() - 80) <= 5);
	}

	/**
	 * Starts the web server before going home, then opens the list; on Luxe the list is the first
	 * row of the More list.
	 */
	private ListView openMusicList(boolean luxe) throws Exception {
		phone.startWebServer();
		phone.toHome(luxe, false);
		if (luxe) {
			phone.click(R.id.home_screen_menu_more);
			phone.waitFor(MoreActivityLuxe.class, 2000);
			((ListView) phone.top().findViewById(R.id.more_list_view)).performItemClick(null, 0, 0);
			phone.run(100);
		} else {
			phone.click(R.id.home_screen_menu_music);
		}
		MusicActivity music = phone.waitFor(MusicActivity.class, 2000);
		ListView list = (ListView) music.findViewById(R.id.music_list_view);
		// The adapter is set once the list has loaded, so its presence marks the list ready.
		phone.waitUntil(() -> list.getAdapter() != null, 5000, "the music list");
		return list;
	}

	private MusicPlaybackActivity openTrack(ListView list, int row, String name) {
		// Builds the row's view from the adapter to read its text, whether or not the row is laid
		// out.
		TextView rowText = (TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.music_list_item_row_text);
		assertEquals(name, rowText.getText().toString());
		// The name check above keeps a reordered list from opening the wrong track.
		list.performItemClick(null, row, row);
		MusicPlaybackActivity playback = phone.waitFor(MusicPlaybackActivity.class, 2000);
		phone.run(500);
		return playback;
	}

	@SuppressWarnings("unchecked")
	private static boolean isDownloaded(ListView list, int row) {
		// Adapter items are maps; a missing KEY_IS_DOWNLOADED counts as not downloaded.
		return Boolean.TRUE.equals(((HashMap<String, Object>) list.getAdapter().getItem(row)).get("KEY_IS_DOWNLOADED"));
	}

	private void confirmDownload() {
		// The confirmation is the latest dialog shown; its positive button accepts the download.
		AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(confirm);
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		phone.run(100);
	}

	private String text(int viewId) {
		// Reads from whichever activity is on top, so it follows the screen the test has moved to.
		return ((TextView) phone.top().findViewById(viewId)).getText().toString();
	}

	/** A finger pressed on the bar and lifted at the given share of its width. */
	private void drag(View bar, float share) {
		// x is the given share of the width and y the bar's middle; a 500 px bar and 0.8 give x =
		// 400.
		float x = bar.getWidth() * share;
		float y = bar.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		// Up comes 50 ms after down at the same point, a press with no movement; the run lets the
		// bar's listener apply the change.
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		phone.run(100);
	}
}
