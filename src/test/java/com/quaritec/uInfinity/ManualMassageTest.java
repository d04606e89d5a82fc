/*
 * Drives the app from its home screen through manual massage with Robolectric on a phone-sized
 * screen, and checks both the screens and the command ids the chair receives. Each test reaches
 * the body-part selection through toSelection or startWithBack, and picks parts with choosePart,
 * which opens and closes a part's settings. It then starts, adjusts or stops a program. Chair
 * effects are read from phone.chair(): a receivedCommands() size taken before an action is the
 * baseline, commandsSince turns everything after it into commands, and status()[9] is polled
 * against the manual program's ordinal or 0.
 */
package com.quaritec.uInfinity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldatra.android.uinfinitydemo.Protocol.uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND;
import com.peldatra.android.uinfinitydemo.Protocol.uInfinityComProtocolConstants.UINFINITY_PROGRAM;
import com.quaritec.uInfinity.ui.AdjustmentTextControl;
import com.quaritec.uInfinity.util.AppSettings;
import com.quaritec.uInfinity.util.ManualMassageTimerService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Manual massage from the app's start against the chair stand-in: the tutorial, the body-part selection with its
 * start, stop and timer bar, spot mode with its 60 s timer, the settings pages, and the Luxe twins.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ManualMassageTest {
	/**
	 * The manual program's ordinal as a byte, the value the tests await in status()[9] while the
	 * manual program runs; 0 there is awaited as stopped.
	 */
	private static final byte MANUAL = (byte) UINFINITY_PROGRAM.MANUAL.ordinal();

	/**
	 * One host per test; the tests use it to start the app, tap views, run the app for a given
	 * number of milliseconds and reach the chair's received commands and status.
	 */
	private final PhoneHost phone = new PhoneHost();

	/** The app's static state as a fresh start of its process has it; an earlier test's run must not stop this one's. */
	@Before
	public void freshProcess() {
		// Both calls reset statics of CommonActivity; the tests share one JVM, so values set by an
		// earlier test would otherwise still be there.
		CommonActivity.setIsSendStopCmdWhenEnd(false);
		CommonActivity.clearLastCommand();
	}

	/**
	 * Runs after every test, pass or fail, so shutdown happens even when an assertion ends a test
	 * early.
	 */
	@After
	public void tearDown() {
		phone.shutdown();
	}

	/**
	 * Follows a first visit: the tutorial, Done, the back chosen, Start, the shoulder search, four
	 * minutes of chair time, then Stop.
	 */
	@Test
	public void manualMassageRunsTheChosenAreaFollowsTheChairsMinutesAndStops() throws Exception {
		phone.toHome(false, false);
		phone.click(R.id.home_screen_menu_manual);
		phone.waitFor(ManualMassageTutorialActivity.class, 3000);
		View switchBox = phone.top().findViewById(R.id.manual_massage_tutorial_bottom_box);
		// The bottom box that holds the tutorial's switch stays hidden until the pager reaches its
		// third page, index 2.
		assertNotEquals(View.VISIBLE, switchBox.getVisibility());
		((ViewPager) phone.top().findViewById(R.id.manual_massage_tutorial_viewpager)).setCurrentItem(2);
		// Gives the page change time to show the box.
		phone.run(300);
		assertEquals(View.VISIBLE, switchBox.getVisibility());
		phone.click(R.id.top_panel_done_btn);
		ManualMassageSelectionActivity selection = phone.waitFor(ManualMassageSelectionActivity.class, 3000);
		// Done without touching the switch leaves the tutorial set to show on the next visit.
		assertTrue(AppSettings.getManualMassageTutorialShouldShow(selection));

		// a tap selects the back and opens its settings
		choosePart(R.id.manual_massage_selection_btn_back, false);
		ImageView back = (ImageView) selection.findViewById(R.id.manual_massage_selection_body_back_img);
		assertEquals(View.VISIBLE, back.getVisibility());
		// Before Start the chosen part shows a still image; the running animation asserted after
		// Start shows the program began on this part.
		assertFalse(back.getDrawable() instanceof AnimationDrawable);
		// Baseline: only commands received after this count are checked, so traffic from the
		// settings page is left out.
		int sent = phone.chair().receivedCommands().size();

		phone.click(R.id.manual_massage_selection_toggle_btn);
		phone.waitUntil(() -> phone.chair().status()[9] == MANUAL, 5000, "the manual program running");
		// Choosing the back makes Start send LOWBACK_AREA_MASSAGE.
		assertTrue(commandsSince(sent).contains(UINFINITY_OPERATION_COMMAND.LOWBACK_AREA_MASSAGE));
		passShoulderSearch(ShoulderPositionDetectActivity.class, ManualMassageSelectionActivity.class);
		assertTrue(((AnimationDrawable) back.getDrawable()).isRunning());
		TextView minutes = (TextView) selection.findViewById(R.id.manual_massage_selection_program_timer);
		ImageView bar = (ImageView) selection.findViewById(R.id.manual_massage_selection_timer_bar);
		// At start the screen shows 15 minutes and the bar its fifth progress image; after 4
		// minutes of chair time it shows 11 minutes and the fourth image.
		assertEquals("15 min", minutes.getText().toString());
		assertEquals(R.drawable.massage_program_timer_progress_5, shadowOf(bar.getDrawable()).getCreatedFromResId());

		// Advances the chair's clock by 4 × 60 = 240 seconds.
		phone.chair().tick(4 * 60);
		phone.waitUntil(() -> minutes.getText().toString().equals("11 min"), 3000, "11 minutes left");
		assertEquals(R.drawable.massage_program_timer_progress_4, shadowOf(bar.getDrawable()).getCreatedFromResId());

		sent = phone.chair().receivedCommands().size();
		phone.click(R.id.manual_massage_selection_toggle_btn);
		phone.waitUntil(() -> phone.chair().status()[9] == 0, 5000, "the chair stopped");
		// Stop goes out as BTN_STORAGE_AND_KEY, and it must be the first command after the tap.
		assertEquals(UINFINITY_OPERATION_COMMAND.BTN_STORAGE_AND_KEY, commandsSince(sent).get(0));
		phone.run(500);
		// Half a second after stopping, the title layout is visible again on the selection.
		assertEquals(View.VISIBLE, selection.findViewById(R.id.manual_massage_selection_title_layout).getVisibility());
	}

	/**
	 * Back on the tutorial does not leave it; switching the tutorial off on its third page makes
	 * the next Manual tap skip it.
	 */
	@Test
	public void theTutorialSwitchedOffOpensTheSelectionStraightAway() throws Exception {
		phone.toHome(false, false);
		phone.click(R.id.home_screen_menu_manual);
		phone.waitFor(ManualMassageTutorialActivity.class, 3000);
		phone.back();
		// The back press is taken by the tutorial itself; the top activity is unchanged.
		assertTrue(phone.top() instanceof ManualMassageTutorialActivity);
		((ViewPager) phone.top().findViewById(R.id.manual_massage_tutorial_viewpager)).setCurrentItem(2);
		phone.run(300);
		phone.click(R.id.manual_massage_tutorial_switch);
		phone.click(R.id.top_panel_done_btn);
		phone.waitFor(ManualMassageSelectionActivity.class, 3000);
		// The switch tap has been saved, so the setting now reads false.
		assertFalse(AppSettings.getManualMassageTutorialShouldShow(phone.top()));
		phone.click(R.id.top_panel_back_btn);
		phone.waitFor(HomeScreenActivity.class, 3000);
		phone.click(R.id.home_screen_menu_manual);
		// The second visit lands on the selection with no tutorial in between.
		phone.waitFor(ManualMassageSelectionActivity.class, 3000);
	}

	/**
	 * Upper arm, legs and thigh chosen: no spot mode is offered, and Start runs the program with
	 * no shoulder detection screen.
	 */
	@Test
	public void airAndLegPartsStartTheManualProgramWithoutAShoulderSearch() throws Exception {
		Activity selection = toSelection(false);
		choosePart(R.id.manual_massage_selection_btn_upper_arms_left, false);
		choosePart(R.id.manual_massage_selection_btn_legs, false);
		choosePart(R.id.manual_massage_selection_btn_thigh, false);
		// Spot mode is hidden when only these parts are chosen.
		assertNotEquals(View.VISIBLE, selection.findViewById(R.id.manual_massage_selection_spot_btn).getVisibility());
		int sent = phone.chair().receivedCommands().size();

		phone.click(R.id.manual_massage_selection_toggle_btn);
		phone.waitUntil(() -> phone.chair().status()[9] == MANUAL, 5000, "the manual program running");
		List<UINFINITY_OPERATION_COMMAND> commands = commandsSince(sent);
		// the levels go out first, then the manual program
		int program = commands.indexOf(UINFINITY_OPERATION_COMMAND.PROG_MANUAL);
		for (UINFINITY_OPERATION_COMMAND level : new UINFINITY_OPERATION_COMMAND[] {UINFINITY_OPERATION_COMMAND.MANUAL_SHOULDER_AIR_ON,
				UINFINITY_OPERATION_COMMAND.THIGHS_AIR_ON, UINFINITY_OPERATION_COMMAND.MANUAL_CALF_GLIDE_AUTO,
				UINFINITY_OPERATION_COMMAND.MANUAL_VIBRATING_AUTO}) {
			// Each level command must be present and sent before PROG_MANUAL; its enum name is the
			// failure message.
			assertTrue(level.name(), commands.indexOf(level) >= 0 && commands.indexOf(level) < program);
		}
		phone.run(1000);
		// A second later the selection is still on top, so no detection screen opened.
		assertTrue(phone.top() instanceof ManualMassageSelectionActivity);
		assertEquals(View.VISIBLE, selection.findViewById(R.id.manual_massage_selection_timer_layout).getVisibility());
	}

	/**
	 * Spot mode stops the rolling for 60 seconds of looper time; at its end the back's area
	 * command is sent again and the button returns to its on image.
	 */
	@Test
	public void spotModeSendsTheAreaCommandsAgainAfterItsMinute() throws Exception {
		Activity selection = startWithBack();
		ImageView spot = (ImageView) selection.findViewById(R.id.manual_massage_selection_spot_btn);
		int sent = phone.chair().receivedCommands().size();

		// Spot's start on the looper clock; the checks below are measured from it, not from the
		// time spent waiting for rolling off.
		long spotOn = SystemClock.uptimeMillis();
		phone.click(R.id.manual_massage_selection_spot_btn);
		phone.waitUntil(() -> commandsSince(sent).contains(UINFINITY_OPERATION_COMMAND.MANUAL_ROLLING_OFF), 3000, "rolling off");
		// Spot mode keeps ManualMassageTimerService running while it lasts.
		assertTrue(ManualMassageTimerService.isServiceRunning());
		assertEquals(R.drawable.manual_massage_spot_btn_onpress, shadowOf(spot.getDrawable()).getCreatedFromResId());
		// At 50 s into spot, no area command has been sent again.
		runUntil(spotOn + 50000);
		assertFalse(commandsSince(sent).contains(UINFINITY_OPERATION_COMMAND.LOWBACK_AREA_MASSAGE));

		// By 61 s the 60 s spot timer has passed; the wait leaves room for the command to reach
		// the chair.
		runUntil(spotOn + 61000);
		phone.waitUntil(() -> commandsSince(sent).contains(UINFINITY_OPERATION_COMMAND.LOWBACK_AREA_MASSAGE), 3000,
				"the area command again");
		assertEquals(R.drawable.manual_massage_spot_btn_on, shadowOf(spot.getDrawable()).getCreatedFromResId());
		// The service ends once spot's minute is over.
		phone.waitUntil(() -> !ManualMassageTimerService.isServiceRunning(), 3000, "the timer service ended");
	}

	/**
	 * A second spot tap ten seconds in sends the area command at once and stops the timer service.
	 */
	@Test
	public void endingSpotModeEarlySendsTheAreaAtOnceAndCancelsTheTimer() throws Exception {
		startWithBack();
		phone.click(R.id.manual_massage_selection_spot_btn);
		phone.run(10000);
		// Baseline taken after spot began, so MANUAL_ROLLING_OFF and earlier commands are left
		// out.
		int sent = phone.chair().receivedCommands().size();

		phone.click(R.id.manual_massage_selection_spot_btn);
		phone.waitUntil(() -> commandsSince(sent).contains(UINFINITY_OPERATION_COMMAND.LOWBACK_AREA_MASSAGE), 3000,
				"the area command again");
		assertFalse(ManualMassageTimerService.isServiceRunning());
		phone.run(61000);
		// Exactly one area command over the next 61 s shows the timer was cancelled: a timer left
		// to expire would have sent a second.
		assertEquals(1, Collections.frequency(commandsSince(sent), UINFINITY_OPERATION_COMMAND.LOWBACK_AREA_MASSAGE));
	}

	/**
	 * With the foot rest reported not ready, Start for the legs alone leaves the chair stopped and
	 * the button still usable.
	 */
	@Test
	public void legsAloneWithTheFootRestNotReadyDoNotStartAndStartStaysEnabled() throws Exception {
		Activity selection = toSelection(false);
		// the foot rest goes and comes back once while the selection shows
		phone.chair().setFootReady(false);
		phone.run(500);
		phone.chair().setFootReady(true);
		phone.run(500);
		choosePart(R.id.manual_massage_selection_btn_legs, false);
		// Not ready again, a second before Start is tapped.
		phone.chair().setFootReady(false);
		phone.run(1000);

		phone.click(R.id.manual_massage_selection_toggle_btn);
		phone.run(2000);
		// Two seconds later the chair still reports 0: no program started.
		assertEquals(0, phone.chair().status()[9]);
		assertTrue(selection.findViewById(R.id.manual_massage_selection_toggle_btn).isEnabled());
	}

	/**
	 * Setting changes made before Start are held back and sent with Start; while the program runs,
	 * each change goes out at once.
	 */
	@Test
	public void settingsAreKeptUntilStartAndGoToTheChairAtOnceWhileRunning() throws Exception {
		toSelection(false);
		phone.click(R.id.manual_massage_selection_btn_back);
		phone.waitFor(ManualMassageSettingsActivity.class, 3000);
		// Two taps on the rolling speed; the test expects them to end on ROLLER_HIGH once sent.
		tapControl(R.string.adjustment_rolling_speed);
		tapControl(R.string.adjustment_rolling_speed);
		phone.click(R.id.manual_massage_settings_ok_btn);
		phone.waitFor(ManualMassageSelectionActivity.class, 3000);
		// commandsSince(0) covers every command of the test, so the speed has not been sent yet.
		assertFalse(commandsSince(0).contains(UINFINITY_OPERATION_COMMAND.ROLLER_HIGH));
		int sent = phone.chair().receivedCommands().size();

		phone.click(R.id.manual_massage_selection_toggle_btn);
		phone.waitUntil(() -> phone.chair().status()[9] == MANUAL, 5000, "the manual program running");
		List<UINFINITY_OPERATION_COMMAND> commands = commandsSince(sent);
		assertTrue(commands.indexOf(UINFINITY_OPERATION_COMMAND.ROLLER_HIGH) >= 0);
		// The held speed goes out before the back's area command.
		assertTrue(commands.indexOf(UINFINITY_OPERATION_COMMAND.ROLLER_HIGH) < commands.indexOf(UINFINITY_OPERATION_COMMAND.LOWBACK_AREA_MASSAGE));
		passShoulderSearch(ShoulderPositionDetectActivity.class, ManualMassageSelectionActivity.class);

		phone.click(R.id.manual_massage_selection_btn_back);
		phone.waitFor(ManualMassageSettingsActivity.class, 3000);
		// Baseline for changes made while running.
		int running = phone.chair().receivedCommands().size();
		tapControl(R.string.adjustment_rolling_speed);
		tapControl(R.string.adjustment_rolling_speed);
		// Two more taps give ROLLER_LOW, which the chair receives while it still runs the manual
		// program.
		phone.waitUntil(() -> commandsSince(running).contains(UINFINITY_OPERATION_COMMAND.ROLLER_LOW), 3000, "rolling speed low");
		assertEquals(MANUAL, phone.chair().status()[9]);

		// while running, the back's last page sets the shoulder position on the chair
		ViewPager pages = (ViewPager) phone.top().findViewById(R.id.manual_massage_settings_viewpager);
		int shoulder = phone.chair().receivedCommands().size();
		// getCount() - 1 is the last page, whatever the number of pages.
		pages.setCurrentItem(pages.getAdapter().getCount() - 1);
		phone.waitUntil(() -> commandsSince(shoulder).contains(UINFINITY_OPERATION_COMMAND.SHOULDER_POS_5), 3000, "the shoulder position");
		// Showing the page first sends SHOULDER_POS_SET_START, then the position.
		assertEquals(UINFINITY_OPERATION_COMMAND.SHOULDER_POS_SET_START, commandsSince(shoulder).get(0));
		phone.click(R.id.manual_massage_settings_ok_btn);
		// OK on the settings ends the shoulder setting with SHOULDER_POS_SET_END.
		phone.waitUntil(() -> commandsSince(shoulder).contains(UINFINITY_OPERATION_COMMAND.SHOULDER_POS_SET_END), 3000, "the shoulder setting ended");
	}

	/**
	 * Luxe selection: head and neck run with head air and the upper area command; back warm air, a
	 * head air change and spot mode follow while the program runs.
	 */
	@Test
	public void luxeSelectionRunsHeadBackWarmAirAndItsOwnSpotAreas() throws Exception {
		Activity selection = toSelection(true);
		choosePart(R.id.manual_massage_selection_btn_head, true);
		choosePart(R.id.manual_massage_selection_btn_neck, true);
		int sent = phone.chair().receivedCommands().size();

		phone.click(R.id.manual_massage_selection_toggle_btn);
		phone.waitUntil(() -> phone.chair().status()[9] == MANUAL, 5000, "the manual program running");
		phone.waitUntil(() -> commandsSince(sent).contains(UINFINITY_OPERATION_COMMAND.HEAD_AIR_ON), 3000, "head air on");
		assertTrue(commandsSince(sent).contains(UINFINITY_OPERATION_COMMAND.UPPER_AREA_MASSAGE));
		passShoulderSearch(ShoulderPositionDetectActivityLuxe.class, ManualMassageSelectionActivityLuxe.class);
		// The head image animates once the program runs past the search.
		assertTrue(((AnimationDrawable) ((ImageView) selection.findViewById(R.id.manual_massage_selection_body_head_img)).getDrawable()).isRunning());

		phone.click(R.id.manual_massage_selection_back_warm_air_btn);
		phone.waitUntil(() -> commandsSince(sent).contains(UINFINITY_OPERATION_COMMAND.BACK_WARM_AIR_LOW), 3000, "back warm air");

		phone.click(R.id.manual_massage_selection_btn_head);
		phone.waitFor(ManualMassageSettingsActivityLuxe.class, 3000);
		// While running, a tap on the air control sends HEAD_AIR_OFF straight away.
		tapControl(R.string.adjustment_air);
		phone.waitUntil(() -> commandsSince(sent).contains(UINFINITY_OPERATION_COMMAND.HEAD_AIR_OFF), 3000, "head air off");
		phone.click(R.id.manual_massage_settings_ok_btn);
		phone.waitFor(ManualMassageSelectionActivityLuxe.class, 3000);

		int spot = phone.chair().receivedCommands().size();
		phone.click(R.id.manual_massage_selection_spot_btn);
		// Spot lasts 60 s; after 61 s the Luxe area command, UPPER_AREA_MASSAGE, must be sent
		// again.
		phone.run(61000);
		phone.waitUntil(() -> commandsSince(spot).contains(UINFINITY_OPERATION_COMMAND.UPPER_AREA_MASSAGE), 3000,
				"the Luxe area command again");
	}

	/**
	 * Unplugging and replugging the head unit while the program runs stops it, and a program
	 * started afterwards keeps running.
	 */
	@Test
	public void headUnitPluggedBackInStopsTheRunningProgramOnlyOnce() throws Exception {
		toSelection(true);
		choosePart(R.id.manual_massage_selection_btn_neck, true);
		phone.click(R.id.manual_massage_selection_toggle_btn);
		phone.waitUntil(() -> phone.chair().status()[9] == MANUAL, 5000, "the manual program running");
		passShoulderSearch(ShoulderPositionDetectActivityLuxe.class, ManualMassageSelectionActivityLuxe.class);
		phone.chair().setHeadUnitConnected(false);
		phone.run(1000);
		phone.chair().setHeadUnitConnected(true);
		// Plugging the unit back in stops the chair.
		phone.waitUntil(() -> phone.chair().status()[9] == 0, 3000, "the program stopped");
		// Three more seconds let any repeated stop go out before the restart.
		phone.run(3000);

		phone.click(R.id.manual_massage_selection_toggle_btn);
		phone.waitUntil(() -> phone.chair().status()[9] == MANUAL, 5000, "the manual program running again");
		passShoulderSearch(ShoulderPositionDetectActivityLuxe.class, ManualMassageSelectionActivityLuxe.class);
		phone.run(3000);
		// Still running three seconds after the restart: the stop from the reconnection was not
		// sent again.
		assertEquals(MANUAL, phone.chair().status()[9]);
	}

	/** Home ▸ Manual, then Done on the tutorial that a fresh start shows. */
	private Activity toSelection(boolean luxe) throws Exception {
		phone.toHome(luxe, false);
		phone.click(R.id.home_screen_menu_manual);
		// The luxe flag, also passed to toHome, picks which twin of the tutorial and selection
		// screens to await.
		phone.waitFor(luxe ? ManualMassageTutorialActivityLuxe.class : ManualMassageTutorialActivity.class, 3000);
		phone.click(R.id.top_panel_done_btn);
		return phone.waitFor(luxe ? ManualMassageSelectionActivityLuxe.class : ManualMassageSelectionActivity.class, 3000);
	}

	/** A tap on a body part selects it and opens its settings; OK goes back to the selection. */
	private void choosePart(int buttonId, boolean luxe) {
		phone.click(buttonId);
		phone.waitFor(luxe ? ManualMassageSettingsActivityLuxe.class : ManualMassageSettingsActivity.class, 3000);
		phone.click(R.id.manual_massage_settings_ok_btn);
		phone.waitFor(luxe ? ManualMassageSelectionActivityLuxe.class : ManualMassageSelectionActivity.class, 3000);
	}

	/** The back selected, Start, and the chair's shoulder search over. */
	private Activity startWithBack() throws Exception {
		Activity selection = toSelection(false);
		choosePart(R.id.manual_massage_selection_btn_back, false);
		phone.click(R.id.manual_massage_selection_toggle_btn);
		phone.waitUntil(() -> phone.chair().status()[9] == MANUAL, 5000, "the manual program running");
		passShoulderSearch(ShoulderPositionDetectActivity.class, ManualMassageSelectionActivity.class);
		// One more second of app time after the detection page closes, before the tests use the
		// selection.
		phone.run(1000);
		return selection;
	}

	/** The detection page shows while the chair searches the shoulders (a few seconds of its time), then closes. */
	private void passShoulderSearch(Class<? extends Activity> detect, Class<? extends Activity> selection) {
		phone.waitFor(detect, 3000);
		// 3.5 s of app time on the detection page; tick(6) then moves the chair six seconds, after
		// which the selection is awaited.
		phone.run(3500);
		phone.chair().tick(6);
		phone.waitFor(selection, 3000);
	}

	/** Taps the settings control with the given label. */
	private void tapControl(int labelId) {
		String label = phone.top().getString(labelId);
		AdjustmentTextControl control = findControl(phone.top().findViewById(R.id.manual_massage_settings_viewpager), label);
		View button = control.findViewById(R.id.adjustment_control_button);
		// A disabled control fails here with its label in the message, instead of a click that
		// changes nothing.
		assertTrue(label + " enabled", button.isEnabled());
		button.performClick();
		// Lets the app react, including any command it sends to the chair.
		phone.run(400);
	}

	/**
	 * Depth-first search for the first AdjustmentTextControl whose button text equals the label; a
	 * control with another label ends its branch with null, so controls nested inside a control
	 * are never searched, and null comes back when nothing matches.
	 */
	private static AdjustmentTextControl findControl(View view, String label) {
		if (view instanceof AdjustmentTextControl) {
			TextView text = (TextView) view.findViewById(R.id.adjustment_control_btn_text);
			// contentEquals compares characters whatever CharSequence type getText returns.
			return label.contentEquals(text.getText()) ? (AdjustmentTextControl) view : null;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				AdjustmentTextControl found = findControl(((ViewGroup) view).getChildAt(i), label);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Runs the app until the looper's clock reaches the given uptime (its own work may move the clock on too). */
	private void runUntil(long uptimeMillis) {
		while (SystemClock.uptimeMillis() < uptimeMillis) {
			// Small steps keep the stop near the target; the loop reads the clock itself, so time
			// the app's own work adds counts too.
			phone.run(50);
		}
	}

	/**
	 * Converts the raw ids received after the given count into commands; index is a size taken
	 * earlier from receivedCommands().
	 */
	private List<UINFINITY_OPERATION_COMMAND> commandsSince(int index) {
		List<UINFINITY_OPERATION_COMMAND> commands = new ArrayList<>();
		for (int id : phone.chair().receivedCommandsSince(index)) {
			// Ids are narrowed to byte, the type fromID takes.
			commands.add(UINFINITY_OPERATION_COMMAND.fromID((byte) id));
		}
		return commands;
	}
}
