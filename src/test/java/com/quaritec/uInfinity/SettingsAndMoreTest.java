/*
 * Runs the app under Robolectric through a PhoneHost, starting either from launch() and the
 * welcome screen or from toHome(), and checks language and timer settings, the More entries, the
 * tour, the first-start licence, pages opened only by explicit intent, and how pairing picks a
 * chair by its saved address. Most steps click a view, wait for the next activity to be on top,
 * and then read its views. The helpers tapRow, rowText and webData always act on whatever activity
 * phone.top() returns at that moment. Static app state, such as the last chair parameter, the home
 * refresh flags and the default Locale, lives across tests in the same JVM, so setUp and tearDown
 * reset it.
 */
package com.quaritec.uInfinity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.peldatra.android.uinfinitydemo.Protocol.uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND;
import com.peldatra.android.uinfinitydemo.Protocol.uInfinityServiceHelper;
import com.quaritec.uInfinity.ui.CustomFontTextView;
import com.quaritec.uInfinity.util.AppLanguage;
import com.quaritec.uInfinity.util.AppSettings;
import com.viewpagerindicator.CirclePageIndicator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Settings (language, massage timer), More (about, licence, tutorial switch, hot products), the tour,
 * the first-start licence, the pages that open only by their intent, and the chair's saved address.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsAndMoreTest {
	/**
	 * JUnit builds a new test instance for each test method, so each test gets its own host, which
	 * tearDown shuts down.
	 */
	private final PhoneHost phone = new PhoneHost();

	/**
	 * This runs before every test, so a parameter left by an earlier test cannot shape how the app
	 * starts.
	 */
	@Before
	public void setUp() {
		// a new app process: no chair has been met yet
		CommonActivity.setLatestuInfinityParameter(null);
	}

	@After
	public void tearDown() {
		phone.shutdown();
		// app statics outlive the test: leave no language change behind
		HomeScreenActivity.sNeedRefreshActivity = false;
		HomeScreenActivityLuxe.sNeedRefreshActivity = false;
		// The language test changes the JVM-wide default Locale, so US is put back here for the
		// tests that expect English pages.
		Locale.setDefault(Locale.US);
	}

	/**
	 * Clicks the row through Robolectric's shadow, then lets the host run 100 ms so that work
	 * posted by the click, such as starting the next activity, happens before the caller checks
	 * the top activity.
	 */
	private void tapRow(int listId, int position) {
		ListView list = (ListView) phone.top().findViewById(listId);
		shadowOf(list).performItemClick(position);
		phone.run(100);
	}

	private String rowText(int listId, int position, int textId) {
		ListView list = (ListView) phone.top().findViewById(listId);
		// The row is built fresh from the adapter with no view to reuse, so this reads what the
		// adapter would show even for a row that is not laid out.
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(textId)).getText().toString();
	}

	private String webData(int webViewId) {
		// Returns the HTML last passed to loadDataWithBaseURL, which the tests search for a lang
		// attribute to see which language's page was loaded.
		return shadowOf((WebView) phone.top().findViewById(webViewId)).getLastLoadDataWithBaseURL().data;
	}

	@Test
	public void languageChangeRefreshesHomeInTheNewLanguage() throws Exception {
		phone.startWebServer();
		Activity home = phone.toHome(true, false);
		phone.click(R.id.home_screen_menu_settings);
		phone.waitFor(SettingsActivity.class, 2000);
		// Settings row 0 opens the language choice; its row 1 must read Traditional Chinese before
		// it is picked.
		tapRow(R.id.settings_list_view, 0);
		assertEquals("Traditional Chinese", rowText(R.id.settings_list_view, 1, R.id.settings_list_item_row_text));
		tapRow(R.id.settings_list_view, 1);
		assertEquals(AppLanguage.DISPLAY_LANG_TRAD_CHI, AppSettings.getAppLanguage(home));
		assertEquals(new Locale("zh", "TW"), Locale.getDefault());
		phone.run(1000);
		phone.back();
		Activity newHome = phone.waitFor(HomeScreenActivityLuxe.class, 2000);
		// Going back after a language change gives a new home instance, not the old one, which
		// shows home was rebuilt.
		assertNotSame(home, newHome);
		assertEquals(new Locale("zh", "TW"), newHome.getResources().getConfiguration().locale);
		assertEquals(4, uInfinityServiceHelper.getService(null, null).getState());
		// the labels are in Traditional Chinese, and what the code picks by language follows the choice
		assertEquals("設定", ((TextView) ((ViewGroup) newHome.findViewById(R.id.home_screen_menu_settings)).getChildAt(1)).getText().toString());
		// A CustomFontTextView built with no attributes must hold the very typeface object that
		// AppLanguage gives for this font file, so the font is picked by the current language.
		assertSame(AppLanguage.getTypeFace(newHome, "HeiTASC-Medium.TTF"), new CustomFontTextView(newHome, null).getTypeface());
		phone.click(R.id.home_screen_menu_more);
		// From the Luxe home, More's row 3 opens the licence and row 0 the music list, unlike the
		// rows that the plain-home test uses.
		tapRow(R.id.more_list_view, 3);
		phone.waitFor(EndUserLicenceActivity.class, 2000);
		assertTrue(webData(R.id.end_user_licence_webview).contains("lang=\"zh-Hant\""));
		phone.click(R.id.top_panel_back_btn);
		tapRow(R.id.more_list_view, 0);
		phone.waitFor(MusicActivity.class, 2000);
		// The music list's adapter is set some time after the page opens, so the test waits up to
		// 5 s for it before reading row 3.
		phone.waitUntil(() -> ((ListView) phone.top().findViewById(R.id.music_list_view)).getAdapter() != null, 5000, "the music list");
		assertEquals("海洋寧靜", rowText(R.id.music_list_view, 3, R.id.music_list_item_row_text));
		phone.click(R.id.top_panel_home_btn);
		phone.waitFor(HomeScreenActivityLuxe.class, 2000);
		phone.click(R.id.home_screen_menu_luxe);
		tapRow(R.id.massage_program_list_view, 0);
		phone.waitFor(MassageProgramInfoActivityLuxe.class, 2000);
		assertTrue(webData(R.id.massage_program_info_detail_webview).contains("lang=\"zh-Hant\""));
		// then Simplified Chinese: the next screens follow
		phone.click(R.id.top_panel_home_btn);
		phone.waitFor(HomeScreenActivityLuxe.class, 2000);
		phone.click(R.id.home_screen_menu_settings);
		phone.waitFor(SettingsActivity.class, 2000);
		tapRow(R.id.settings_list_view, 0);
		// The row-2 label is read while the app is still in Traditional Chinese, before that
		// language is picked.
		assertEquals("簡體中文", rowText(R.id.settings_list_view, 2, R.id.settings_list_item_row_text));
		tapRow(R.id.settings_list_view, 2);
		phone.run(1000);
		phone.back();
		phone.waitFor(HomeScreenActivityLuxe.class, 2000);
		phone.click(R.id.home_screen_menu_luxe);
		phone.waitFor(MassageProgramListActivityLuxe.class, 2000);
		// After the switch to Simplified Chinese, both the Luxe list title and its first row are
		// in the new language.
		assertEquals("Luxe 程序", ((TextView) phone.top().findViewById(R.id.message_program_list_luxe_title_textview)).getText().toString());
		assertEquals("学者放松", rowText(R.id.massage_program_list_view, 0, R.id.massage_program_list_item_row_text));
	}

	@Test
	public void timerChangeWhileAProgramRunsReachesTheChair() throws Exception {
		phone.toHome(false, false);
		// with no program running the choice is only kept
		phone.click(R.id.home_screen_menu_settings);
		// Settings row 1 opens the timer page, whose list reuses the settings list id; as the
		// assertions show, its row 1 is 10 minutes and row 0 is 5 minutes.
		tapRow(R.id.settings_list_view, 1);
		phone.waitFor(SettingsTimerActivity.class, 2000);
		tapRow(R.id.settings_list_view, 1);
		phone.run(500);
		assertEquals(10, AppSettings.getMassageTimer(phone.top()));
		// With no program running, picking a timer only saves the choice; the chair is sent no
		// timer command.
		assertFalse(phone.chair().receivedCommands().contains(UINFINITY_OPERATION_COMMAND.TMR_10MIN.getID()));
		phone.click(R.id.top_panel_home_btn);
		phone.waitFor(HomeScreenActivity.class, 2000);
		phone.run(1000);
		phone.click(R.id.home_screen_menu_massage);
		tapRow(R.id.massage_program_list_view, 0);
		phone.waitFor(MassageProgramInfoActivity.class, 2000);
		phone.run(1000);
		phone.click(R.id.massage_program_info_toggle_btn);
		phone.waitFor(ShoulderPositionDetectActivity.class, 5000);
		// Ticking the chair ends its shoulder search, after which the control panel opens by
		// itself.
		phone.chair().tick(6);
		phone.waitFor(MassageProgramControlPanelActivity.class, 5000);
		phone.run(1000);
		phone.click(R.id.top_panel_home_btn);
		phone.waitFor(HomeScreenActivity.class, 3000);
		phone.run(1000);
		phone.click(R.id.home_screen_menu_settings);
		tapRow(R.id.settings_list_view, 1);
		phone.waitFor(SettingsTimerActivity.class, 2000);
		// Commands are counted before the tap, so only the ones sent after it are searched.
		int sent = phone.chair().receivedCommands().size();
		tapRow(R.id.settings_list_view, 0);
		// Status byte 10 is the chair's timer index, and 0 is the five-minute setting.
		phone.waitUntil(() -> phone.chair().status()[10] == 0, 3000, "the chair's timer at 5 min");
		// Command ids are masked to an unsigned byte before the comparison, as the chair's list
		// holds them.
		assertTrue(phone.chair().receivedCommandsSince(sent).contains(UINFINITY_OPERATION_COMMAND.TMR_5MIN.getID() & 0xFF));
		assertEquals(5, AppSettings.getMassageTimer(phone.top()));
		// home from the timer page passes the settings page by
		phone.click(R.id.top_panel_home_btn);
		phone.waitFor(HomeScreenActivity.class, 2000);
	}

	@Test
	public void licenceRejectStaysAndAcceptGoesToPairing() throws Exception {
		phone.launch();
		phone.waitFor(WelcomeActivity.class, 10000);
		phone.run(1000);
		phone.click(R.id.welcome_start_btn);
		phone.waitFor(EndUserLicenceActivity.class, 2000);
		// On first start the licence shows its accept and reject buttons.
		assertEquals(View.VISIBLE, phone.top().findViewById(R.id.end_user_licence_btn_layout).getVisibility());
		phone.run(1000);
		phone.back();
		// Back is ignored while the licence waits for an answer, so the page stays on top.
		assertTrue(phone.top() instanceof EndUserLicenceActivity);
		phone.click(R.id.end_user_license_reject_btn);
		phone.waitFor(WelcomeActivity.class, 2000);
		// Rejecting returns to the welcome screen without saving any acceptance.
		assertFalse(AppSettings.getLicenceAccepted(phone.top()));
		phone.run(1000);
		phone.click(R.id.welcome_start_btn);
		phone.waitFor(EndUserLicenceActivity.class, 2000);
		phone.click(R.id.end_user_license_accept_btn);
		phone.waitFor(PairingActivity.class, 2000);
		assertTrue(AppSettings.getLicenceAccepted(phone.top()));
	}

	@Test
	public void tourShowsItsPagesWithDots() throws Exception {
		phone.launch();
		phone.waitFor(WelcomeActivity.class, 10000);
		phone.run(1000);
		phone.click(R.id.welcome_tour_btn);
		phone.waitFor(TakeATourActivity.class, 2000);
		ViewPager pager = (ViewPager) phone.top().findViewById(R.id.tour_viewpager);
		CirclePageIndicator dots = (CirclePageIndicator) phone.top().findViewById(R.id.tour_pager_indicator);
		// The tour has five pages; each one is selected in turn and the indicator's private
		// current page must follow.
		assertEquals(5, pager.getAdapter().getCount());
		Set<Integer> images = new HashSet<>();
		for (int page = 0; page < 5; page++) {
			pager.setCurrentItem(page);
			phone.run(500);
			assertEquals(page, field(dots, "mCurrentPage"));
			// The pager keeps neighbouring pages as children, so each step may gather images from
			// several pages; the set drops duplicates.
			for (int i = 0; i < pager.getChildCount(); i++) {
				// Each image view's tag holds its Bitmap, and Robolectric's shadow reports the
				// drawable it was decoded from.
				Bitmap bitmap = (Bitmap) ((ImageView) pager.getChildAt(i).findViewById(R.id.tour_content_image)).getTag();
				images.add(shadowOf(bitmap).getCreatedFromResId());
			}
		}
		assertEquals(new HashSet<>(Arrays.asList(R.drawable.take_a_tour_step_1_general, R.drawable.take_a_tour_step_2,
				R.drawable.take_a_tour_step_3_luxe, R.drawable.take_a_tour_step_4_luxe, R.drawable.take_a_tour_step_5_general)), images);
		phone.click(R.id.top_panel_done_btn);
		phone.waitFor(WelcomeActivity.class, 2000);
	}

	private static int field(Object object, String name) throws Exception {
		// getDeclaredField looks only at the object's own class, so a field declared in a
		// superclass throws NoSuchFieldException.
		Field field = object.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.getInt(object);
	}

	@Test
	public void moreShowsAboutLicenceTutorialAndWebsite() throws Exception {
		phone.toHome(false, false);
		phone.click(R.id.home_screen_menu_more);
		phone.waitFor(MoreActivity.class, 2000);
		tapRow(R.id.more_list_view, 1);
		phone.waitFor(AboutActivity.class, 2000);
		assertEquals("uInfinity v2.0.8", ((TextView) phone.top().findViewById(R.id.about_version_text)).getText().toString());
		phone.click(R.id.top_panel_back_btn);
		tapRow(R.id.more_list_view, 2);
		phone.waitFor(EndUserLicenceActivity.class, 2000);
		// Opened from More, the licence hides its accept and reject buttons and loads its English
		// page.
		assertEquals(View.INVISIBLE, phone.top().findViewById(R.id.end_user_licence_btn_layout).getVisibility());
		assertTrue(webData(R.id.end_user_licence_webview).contains("lang=\"en\""));
		phone.run(1000);
		phone.back();
		phone.waitFor(MoreActivity.class, 2000);
		tapRow(R.id.more_list_view, 3);
		phone.waitFor(TutorialSettingActivity.class, 2000);
		// A single click of the switch turns the manual-massage tutorial off and shows the off
		// button.
		phone.click(R.id.tutorial_setting_switch);
		assertFalse(AppSettings.getManualMassageTutorialShouldShow(phone.top()));
		assertEquals(View.VISIBLE, phone.top().findViewById(R.id.tutorial_setting_off_btn).getVisibility());
		phone.click(R.id.top_panel_back_btn);
		tapRow(R.id.more_list_view, 0);
		phone.waitFor(HotProductWebsiteActivity.class, 2000);
		assertEquals("http://www.shop.example", shadowOf((WebView) phone.top().findViewById(R.id.hot_product_website_webview)).getLastLoadedUrl());
		phone.click(R.id.top_panel_home_btn);
		phone.waitFor(HomeScreenActivity.class, 2000);
		// With the tutorial switched off, Manual opens the selection screen.
		phone.click(R.id.home_screen_menu_manual);
		phone.waitFor(ManualMassageSelectionActivity.class, 2000);
	}

	@Test
	public void hotProductsAndProgramTutorialOpenByTheirIntents() throws Exception {
		Activity home = phone.toHome(false, false);
		// No menu path here leads to this page, so it is started by an explicit Intent from home.
		home.startActivity(new Intent(home, HotProductActivity.class));
		phone.waitFor(HotProductActivity.class, 2000);
		// The hot product list reuses the More list's id; its row 1 opens a notice whose title
		// must be that product's string.
		tapRow(R.id.more_list_view, 1);
		phone.waitFor(HotProductNoticeActivity.class, 2000);
		assertEquals(phone.top().getString(R.string.hot_product_ugalaxy), ((TextView) phone.top().findViewById(R.id.hot_product_notice_title)).getText().toString());
		// The notice's cancel button leads on to the product's detail page.
		phone.click(R.id.massage_program_info_dialog_cancel_btn);
		phone.waitFor(HotProductDetailActivity.class, 2000);
		ViewPager pager = (ViewPager) phone.top().findViewById(R.id.hot_product_detail_viewpager);
		CirclePageIndicator dots = (CirclePageIndicator) phone.top().findViewById(R.id.hot_product_detail_pager_indicator);
		assertEquals(2, pager.getAdapter().getCount());
		pager.setCurrentItem(1);
		phone.run(500);
		assertEquals(1, field(dots, "mCurrentPage"));
		phone.click(R.id.hot_product_detail_order_btn);
		phone.waitFor(HotProductWebsiteActivity.class, 2000);
		assertEquals("http://www.shop.example/SG/home.aspx", shadowOf((WebView) phone.top().findViewById(R.id.hot_product_website_webview)).getLastLoadedUrl());
		// The first back closes the website and the second closes the detail page, which leaves
		// the product list on top.
		phone.click(R.id.top_panel_back_btn);
		phone.click(R.id.top_panel_back_btn);
		phone.waitFor(HotProductActivity.class, 2000);
		phone.click(R.id.top_panel_home_btn);
		phone.waitFor(HomeScreenActivity.class, 2000);

		phone.top().startActivity(new Intent(phone.top(), MassageProgramTutorialActivity.class));
		phone.waitFor(MassageProgramTutorialActivity.class, 2000);
		Bitmap content = (Bitmap) phone.top().findViewById(R.id.tour_content_image).getTag();
		assertEquals(R.drawable.after_pairing_tut, shadowOf(content).getCreatedFromResId());
		phone.run(1000);
		// Back is ignored on this tutorial; only Done leaves it, and Done goes to the massage
		// program list even though the tutorial was started from home.
		phone.back();
		assertTrue(phone.top() instanceof MassageProgramTutorialActivity);
		phone.click(R.id.top_panel_done_btn);
		phone.waitFor(MassageProgramListActivity.class, 2000);
	}

	@Test
	public void theChairWhoseAddressWasSavedIsUsedFirst() throws Exception {
		phone.launch();
		phone.waitFor(WelcomeActivity.class, 10000);
		phone.run(1000);
		phone.click(R.id.welcome_start_btn);
		phone.click(R.id.end_user_license_accept_btn);
		phone.waitFor(PairingActivity.class, 2000);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// another paired chair that the phone lists first; a headset connects too
		BluetoothDevice other = adapter.getRemoteDevice("00:0E:0E:08:38:02");
		shadowOf(other).setName("UINFINITY OS838 living room");
		BluetoothDevice headset = adapter.getRemoteDevice("00:11:22:33:44:55");
		shadowOf(headset).setName("Headset");
		// the phone connected this chair before: the app's receiver keeps its address
		BluetoothDevice chair = adapter.getRemoteDevice("00:0E:0E:08:38:01");
		shadowOf(chair).setName("uInfinity OS838");
		// The connect of the chair saves its address; the headset's connect and the chair's
		// disconnect after it leave that address in place, as the assertion below shows.
		broadcast(BluetoothDevice.ACTION_ACL_CONNECTED, chair);
		broadcast(BluetoothDevice.ACTION_ACL_CONNECTED, headset);
		broadcast(BluetoothDevice.ACTION_ACL_DISCONNECTED, chair);
		assertEquals("00:0E:0E:08:38:01", AppSettings.getConnectedDeviceMacAddr(phone.top()));
		// the chair is switched on (were the app to look between these two steps, it would find the chair alone)
		phone.pairChair(false);
		// A LinkedHashSet keeps insertion order, so the other chair comes first; the next line
		// confirms this, and so the test shows a choice made by address, not by order.
		shadowOf(adapter).setBondedDevices(new LinkedHashSet<>(Arrays.asList(other, chair)));
		assertEquals(other, adapter.getBondedDevices().iterator().next());
		final TextView name = (TextView) phone.top().findViewById(R.id.pairing_eng_text);
		phone.waitUntil(() -> name.getText().toString().contains("OS838"), 10000, "the chair's name");
		// The name must be the saved chair's exact name, not the other chair's name, which also
		// contains the model.
		assertTrue(name.getText().toString(), name.getText().toString().contains("uInfinity OS838"));
		phone.waitFor(AfterPairingTutorialActivity.class, 10000);
	}

	private void broadcast(String action, BluetoothDevice device) {
		// The broadcast goes through the application, so receivers that the app registered get it
		// with the device in EXTRA_DEVICE; the 100 ms run lets them handle it.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		phone.run(100);
	}
}
