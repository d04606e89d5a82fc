/*
 * Runs the download flows against PhoneHost's web server, its chair and the billing client. Row 0
 * is the free program that goes to slot 21, row 1 the paid one for slot 22. Helpers open the list
 * and a program, read the info page's dialog and the files kept per slot, and take the server away
 * by pointing the HTTP proxy port at a closed port. Waits poll the app with timeouts, so a failed
 * step shows as a timeout with its description.
 */
package com.quaritec.uInfinity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.peldatra.android.uinfinitydemo.Protocol.uInfinityComProtocol;
import com.peldatra.android.uinfinitydemo.Protocol.uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND;
import com.peldatra.android.uinfinitydemo.Protocol.uInfinityServiceHelper;
import com.quaritec.uInfinity.util.AppSettings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;

/**
 * Downloadable programs: Home ▸ Downloads lists the server's programs, the info page buys or
 * downloads one and sends it to its chair slot, against the chair, web server and billing stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadProgramTest {
	/**
	 * A new PhoneHost per test; tearDown shuts it down after each one.
	 */
	private final PhoneHost phone = new PhoneHost();

	@After
	public void tearDown() {
		phone.shutdown();
	}

	@Test
	public void freeProgramGoesFromTheListToItsChairSlotAndStarts() throws Exception {
		// The server runs before home is reached so the list has programs to fetch.
		phone.startWebServer();
		phone.toHome(false, false);
		ListView rows = openDownloads();
		assertEquals("Neck Relief", rowText(rows, 0, R.id.download_program_list_item_row_title_text));
		assertEquals("Free", rowText(rows, 0, R.id.download_program_list_item_row_price_text));
		assertEquals("$1.99", rowText(rows, 1, R.id.download_program_list_item_row_price_text));
		final ImageView menuImg = (ImageView) rows.getChildAt(0).findViewById(R.id.download_program_list_item_row_img);
		// getCurrent() takes the drawable the row shows now, since the row image may hold one
		// drawable per state.
		phone.waitUntil(() -> bitmapOf(menuImg.getDrawable().getCurrent()), 5000, "the row's menu icon");

		MassageProgramInfoActivity info = openProgram(rows, 0);
		assertEquals("Download", ((TextView) info.findViewById(R.id.massage_program_info_buy_btn_text)).getText().toString());
		// the icon is fetched twice at once (info and download page), both show it
		final ImageView icon = (ImageView) info.findViewById(R.id.massage_program_info_program_icon);
		final ImageView pageIcon = (ImageView) info.findViewById(R.id.massage_program_info_download_page_icon);
		phone.waitUntil(() -> bitmapOf(icon.getDrawable()) && bitmapOf(pageIcon.getDrawable()), 5000, "the program's icons");
		phone.click(R.id.massage_program_info_buy_btn);
		// dialogText gives "" while the dialog is hidden, so this waits for it to appear with the
		// notice.
		phone.waitUntil(() -> dialogText(info).startsWith("Neck Relief was sent to the chair"), 20000, "the sent-to-chair notice");

		assertTrue(phone.chair().isLoaded(21));
		// The service's program table holds slot 21 at index 0.
		uInfinityComProtocol.ProgInfo slot = uInfinityServiceHelper.getService(null, null).getProgramInfoTable()[0];
		assertTrue(slot.isLoaded() && slot.isUILoaded());
		// A finished send leaves no unfinished download marked.
		assertFalse(AppSettings.getUnFinishDownloadProg(info));
		// Once on the chair, the slot's kept files are gone.
		assertEquals("[]", Arrays.toString(slotFiles(21)));

		// the program now starts from its info page like a preset one
		phone.click(R.id.massage_program_info_dialog_cancel_btn);
		phone.click(R.id.massage_program_info_toggle_btn);
		phone.waitFor(ShoulderPositionDetectActivity.class, 5000);
		// The chair reports command bytes as unsigned values, so the id is masked, e.g. a byte of
		// -1 compares as 255.
		assertTrue(phone.chair().receivedCommands().contains(UINFINITY_OPERATION_COMMAND.PROG_21.getID() & 0xFF));
	}

	@Test
	public void paidProgramStaysUnboughtUntilAPurchaseCompletes() throws Exception {
		phone.startWebServer();
		phone.toHome(false, false);
		final MassageProgramInfoActivity info = openProgram(openDownloads(), 1);
		TextView buyText = (TextView) info.findViewById(R.id.massage_program_info_buy_btn_text);
		assertEquals("Buy $1.99", buyText.getText().toString());

		// the store answers unpaid: the purchase flow ends without a purchase, and nothing is downloaded
		phone.click(R.id.massage_program_info_buy_btn);
		final View dialog = info.findViewById(R.id.massage_program_info_dialog_layout);
		// The dialog closing marks the end of the unpaid purchase flow.
		phone.waitUntil(() -> dialog.getVisibility() == View.GONE, 5000, "the Google Play dialog to close");
		// A second more gives any unwanted download time to start before the checks.
		phone.run(1000);
		assertEquals(View.GONE, info.findViewById(R.id.massage_program_info_dialog_download_notice_layout).getVisibility());
		assertEquals("Buy $1.99", buyText.getText().toString());
		assertEquals("[]", Arrays.toString(slotFiles(22)));
		assertFalse(phone.chair().isLoaded(22));

		// a completed purchase handed to the page's listener downloads the program and sends it
		Field billing = MassageProgramInfoActivity.class.getDeclaredField("myBillingImpl");
		billing.setAccessible(true);
		// A purchase record for program 22 in the PURCHASED state, with an empty signature.
		Purchase purchase = new Purchase("{\"productId\":\"com.quaritec.uinfinity.program22\","
				+ "\"purchaseToken\":\"token-22\",\"purchaseState\":" + Purchase.PurchaseState.PURCHASED + "}", "");
		((PurchasesUpdatedListener) billing.get(info)).onPurchasesUpdated(
				BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(), Arrays.asList(purchase));
		phone.waitUntil(() -> dialogText(info).startsWith("Deep Back Knead was sent to the chair"), 20000, "the sent-to-chair notice");
		assertTrue(phone.chair().isLoaded(22));
	}

	@Test
	public void withoutNetworkOrServerTheListShowsTheNetworkProblemDialog() throws Exception {
		phone.startWebServer();
		phone.toHome(false, false);
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The active network reports disconnected, so isConnected() is false.
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		phone.click(R.id.home_screen_menu_downloads);
		phone.waitFor(DownloadProgramListActivity.class, 2000);
		// Offline, the dialog is expected at once, with no wait before the check.
		answerNetworkProblem();

		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// The network is back but requests now reach a closed port, so the dialog comes only after
		// a wait.
		serverDown();
		phone.click(R.id.home_screen_menu_downloads);
		final DownloadProgramListActivity list = phone.waitFor(DownloadProgramListActivity.class, 2000);
		phone.waitUntil(() -> isNetworkProblemShowing(), 5000, "the network problem dialog");
		// With no list received the adapter is never set.
		assertNull(((ListView) list.findViewById(R.id.download_program_list_view)).getAdapter());
		answerNetworkProblem();
	}

	@Test
	public void serverDownDuringTheFileDownloadShowsTheWebFailedNotice() throws Exception {
		phone.startWebServer();
		phone.toHome(false, false);
		final MassageProgramInfoActivity info = openProgram(openDownloads(), 0);
		// The list and page were fetched first, so only the program file download fails.
		serverDown();
		phone.click(R.id.massage_program_info_buy_btn);
		phone.waitUntil(() -> dialogText(info).equals("Could not download Neck Relief."), 5000, "the web failed notice");
		assertEquals("[]", Arrays.toString(slotFiles(21)));
		assertFalse(phone.chair().isLoaded(21));
		// A failed download leaves no file, no chair slot and no unfinished download marked.
		assertFalse(AppSettings.getUnFinishDownloadProg(info));
	}

	@Test
	public void sendCutOffLeavesTheFailedDownloadNoticeOnHome() throws Exception {
		phone.startWebServer();
		// A luxe chair, so home is HomeScreenActivityLuxe after re-pairing.
		phone.toHome(true, false);
		openProgram(openDownloads(), 0);
		phone.click(R.id.massage_program_info_buy_btn);
		// the program data is on the chair; the chair goes off before its bitmap follows
		phone.waitUntil(() -> phone.chair().isLoaded(21), 20000, "slot 21 loaded");
		phone.chair().stop();
		// Losing the chair sends the app back to Welcome.
		phone.waitFor(WelcomeActivity.class, 5000);

		phone.click(R.id.welcome_start_btn);
		phone.waitFor(PairingActivity.class, 2000);
		// Pairing again as a luxe chair leads through the tutorial to the luxe home.
		phone.pairChair(true);
		phone.waitFor(AfterPairingTutorialActivity.class, 20000);
		phone.click(R.id.after_pairing_yes_btn);
		HomeScreenActivityLuxe home = phone.waitFor(HomeScreenActivityLuxe.class, 5000);
		assertEquals(View.VISIBLE, home.findViewById(R.id.home_screen_dialog_layout).getVisibility());
		// Home shows the failed download notice for the send that was cut off.
		assertEquals(home.getString(R.string.home_screen_prog_download_fail),
				((TextView) home.findViewById(R.id.home_screen_dialog_message_text)).getText().toString());
		phone.click(R.id.home_screen_info_dialog_cancel_btn);
		// Cancel on that notice opens the downloads list.
		phone.waitFor(DownloadProgramListActivity.class, 2000);
	}

	/** Home ▸ Downloads, once the server's list is shown. */
	private ListView openDownloads() {
		phone.click(R.id.home_screen_menu_downloads);
		DownloadProgramListActivity list = phone.waitFor(DownloadProgramListActivity.class, 2000);
		final ListView rows = (ListView) list.findViewById(R.id.download_program_list_view);
		// Waits until the adapter is set and exactly two rows are laid out; a server list of any
		// other length times out.
		phone.waitUntil(() -> rows.getAdapter() != null && rows.getChildCount() == 2, 5000, "the server's programs");
		return rows;
	}

	private MassageProgramInfoActivity openProgram(ListView rows, int position) {
		// The position doubles as the row id.
		rows.performItemClick(rows.getChildAt(position), position, position);
		MassageProgramInfoActivity info = phone.waitFor(MassageProgramInfoActivity.class, 2000);
		// Half a second of app time before the caller acts on the page.
		phone.run(500);
		return info;
	}

	private static String rowText(ListView rows, int position, int viewId) {
		return ((TextView) rows.getChildAt(position).findViewById(viewId)).getText().toString();
	}

	private static boolean bitmapOf(Drawable drawable) {
		return drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null;
	}

	private static String dialogText(MassageProgramInfoActivity info) {
		// A hidden dialog reads as "" so waits keep polling instead of reading stale text.
		if (info.findViewById(R.id.massage_program_info_dialog_layout).getVisibility() != View.VISIBLE) {
			return "";
		}
		return ((TextView) info.findViewById(R.id.massage_program_info_dialog_program_message_text)).getText().toString();
	}

	/** The program and bitmap files of a slot that the app keeps until they are on the chair. */
	private static String[] slotFiles(int slot) {
		File dir = RuntimeEnvironment.getApplication().getFilesDir();
		// Matches names ending in the slot's number, e.g. "_21.dat" and "_21.bmp" for slot 21;
		// list gives null if the folder can't be read, turned into an empty array.
		String[] names = dir.list((d, name) -> name.endsWith("_" + slot + ".dat") || name.endsWith("_" + slot + ".bmp"));
		return names == null ? new String[0] : names;
	}

	/** The web server is gone: its proxy port on this machine no longer answers. */
	private static void serverDown() throws Exception {
		int port;
		// Port 0 takes a free port and the try block closes the socket, so nothing listens there.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = socket.getLocalPort();
		}
		// Proxied HTTP requests now go to that closed port and fail to connect.
		System.setProperty("http.proxyPort", String.valueOf(port));
	}

	private static boolean isNetworkProblemShowing() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The title is a CharSequence and may be null, so String.valueOf turns it into text before
		// the compare.
		return dialog != null && dialog.isShowing()
				&& "Network Problem".equals(String.valueOf(shadowOf(dialog).getTitle()));
	}

	/** OK on the network problem dialog ends the list and returns to Home. */
	private void answerNetworkProblem() {
		assertTrue(isNetworkProblemShowing());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// OK ends the list page, which leaves HomeScreenActivity on top.
		phone.waitFor(HomeScreenActivity.class, 2000);
	}
}
