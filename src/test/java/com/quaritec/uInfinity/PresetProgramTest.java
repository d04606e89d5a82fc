package com.quaritec.uInfinity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.peldatra.android.support.ibridge.iBridgeStreamService;
import com.peldatra.android.uinfinitydemo.Protocol.uInfinityComProtocol;
import com.peldatra.android.uinfinitydemo.Protocol.uInfinityComProtocolConstants.UINFINITY_KNEAD_DIRECTION;
import com.peldatra.android.uinfinitydemo.Protocol.uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND;
import com.peldatra.android.uinfinitydemo.Protocol.uInfinityComProtocolConstants.UINFINITY_OPERATION_MODE;
import com.peldatra.android.uinfinitydemo.Protocol.uInfinityComProtocolConstants.UINFINITY_STRENGTH;
import com.peldatra.android.uinfinitydemo.Protocol.uInfinityComProtocolConstants.UINFINITY_TYPE;
import com.peldatra.android.uinfinitydemo.Protocol.uInfinityComProtocolConstants.UINFINITY_WIDTH;
import com.peldatra.android.uinfinitydemo.Protocol.uInfinityProgramConstants;
import com.quaritec.uInfinity.ui.AdjustmentImageControl;
import com.quaritec.uInfinity.ui.FunctionFootPage;
import com.quaritec.uInfinity.ui.FunctionHeadPageLuxe;
import com.quaritec.uInfinity.ui.StrengthAdjustmentAirPage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Preset massage programs run from the app's start against the chair stand-in: the list, the
 * program info, start, shoulder detection and adjustment, the control panel with its strength and
 * function pages, pause and resume, the running-program banner and stop, on both chair models.
 */
@RunWith(RobolectricTestRunner.class)
public class PresetProgramTest {
	private static final int ROW_STRETCH = 3;
	private static final int ROW_RELAX = 4;
	private static final int LUXE_ROW_SECOND = 1;

	private final PhoneHost phone = new PhoneHost();

	@After
	public void tearDown() {
		phone.shutdown();
		// each test starts the app afresh; the Luxe flags of a previous test's chair would stay in this JVM
		uInfinityProgramConstants.setIsLuxeSpecial(false);
		uInfinityProgramConstants.setIsLuxeProgramInProgress(false);
	}

	@Test
	public void plainProgramRunsFromTheListThroughShoulderAdjustmentToTheControlPanelAndStops() throws Exception {
		phone.toHome(false, false);
		phone.click(R.id.home_screen_menu_massage);
		phone.waitFor(MassageProgramListActivity.class, 2000);
		// the Stretch row opens its tutorial page, as the code has it
		clickRow(ROW_STRETCH);
		phone.waitFor(StretchStartTutorialActivity.class, 2000);
		phone.run(700);
		tap(R.id.top_panel_back_btn);
		phone.waitFor(MassageProgramListActivity.class, 2000);

		clickRow(ROW_RELAX);
		MassageProgramInfoActivity info = phone.waitFor(MassageProgramInfoActivity.class, 2000);
		phone.run(700);
		int beforeStart = phone.chair().receivedCommands().size();
		phone.click(R.id.massage_program_info_toggle_btn);
		phone.waitFor(ShoulderPositionDetectActivity.class, 5000);
		waitForCommandSince(beforeStart, UINFINITY_OPERATION_COMMAND.PROG_RELAX);
		assertEquals("RELAX runs on the chair", 4, phone.chair().status()[9]);

		phone.click(R.id.shoulder_program_detect_ok_btn);
		phone.waitFor(ShoulderAdjustmentActivity.class, 2000);
		waitForCommand(UINFINITY_OPERATION_COMMAND.SHOULDER_POS_1);
		phone.click(R.id.shoulder_adjustment_down_img);
		phone.click(R.id.shoulder_adjustment_down_img);
		phone.click(R.id.shoulder_adjustment_up_img);
		List<Integer> moves = ids(UINFINITY_OPERATION_COMMAND.SHOULDER_POS_SET_START, UINFINITY_OPERATION_COMMAND.SHOULDER_POS_1,
				UINFINITY_OPERATION_COMMAND.SHOULDER_POS_2, UINFINITY_OPERATION_COMMAND.SHOULDER_POS_3,
				UINFINITY_OPERATION_COMMAND.SHOULDER_POS_2);
		phone.waitUntil(() -> tail(phone.chair().receivedCommands(), 5).equals(moves), 3000, "the shoulder moves " + moves);
		assertEquals("the chair's shoulder position", 1, phone.chair().status()[5] & 0x0F);

		int beforeOk = phone.chair().receivedCommands().size();
		phone.click(R.id.shoulder_adjustment_ok_btn);
		MassageProgramControlPanelActivity panel = phone.waitFor(MassageProgramControlPanelActivity.class, 2000);
		waitForCommandSince(beforeOk, UINFINITY_OPERATION_COMMAND.SHOULDER_POS_SET_END);
		// the minutes left come from the chair's status: its set time less the minutes passed
		TextView timer = (TextView) panel.findViewById(R.id.massage_program_control_panel_program_timer);
		int minutes = new int[] {5, 10, 15}[phone.chair().status()[10]];
		phone.waitUntil(() -> timer.getText().toString().startsWith(minutes + " "), 3000, minutes + " min left");
		phone.chair().tick(60);
		phone.waitUntil(() -> timer.getText().toString().startsWith((minutes - 1) + " "), 3000, (minutes - 1) + " min left");
		// the chair's foot unit is ready, so the body map does not grey out the feet
		assertEquals(View.INVISIBLE, panel.findViewById(R.id.massage_program_control_foot_disable_img).getVisibility());

		phone.run(700);
		int beforeStop = phone.chair().receivedCommands().size();
		phone.click(R.id.massage_program_control_stop_btn);
		assertSame(info, phone.waitFor(MassageProgramInfoActivity.class, 2000));
		waitForCommandSince(beforeStop, UINFINITY_OPERATION_COMMAND.BTN_STORAGE_AND_KEY);
		phone.waitUntil(() -> phone.chair().status()[9] == 0, 3000, "the chair stopped");
	}

	@Test
	public void strengthAndFunctionPagesSendTheirCommandsToTheChair() throws Exception {
		toPlainControlPanel();

		phone.click(R.id.massage_program_control_panel_menu_strength_btn);
		Activity strength = phone.waitFor(StrengthAdjustmentActivity.class, 2000);
		phone.run(700);
		// the upper arms control is the selected one: a tap moves it to its next level
		UINFINITY_OPERATION_COMMAND upperArms = StrengthAdjustmentAirPage.sCurrentUpperArmsLevel == AdjustmentImageControl.ImageLevel.HIGH
				? UINFINITY_OPERATION_COMMAND.SHOULDER_AIR_INTENSITY_1 : UINFINITY_OPERATION_COMMAND.SHOULDER_AIR_INTENSITY_2;
		tapControl(strength, R.id.strength_adjustment_page_control_upper_arms);
		waitForCommand(upperArms);
		phone.click(R.id.strength_adjustment_ok_btn);
		phone.waitFor(MassageProgramControlPanelActivity.class, 2000);

		phone.run(700);
		phone.click(R.id.massage_program_control_panel_menu_function_btn);
		Activity function = phone.waitFor(FunctionActivity.class, 2000);
		phone.run(700);
		// warm air is the selected control: a tap switches it on, or off when it was on
		UINFINITY_OPERATION_COMMAND warmAir = FunctionFootPage.sCurrentWarmAirLevel == 2
				? UINFINITY_OPERATION_COMMAND.AUTO_WARM_AIR_OFF : UINFINITY_OPERATION_COMMAND.AUTO_WARM_AIR_ON;
		int beforeTap = phone.chair().receivedCommands().size();
		tapControl(function, R.id.function_page_control_warm_air);
		waitForCommandSince(beforeTap, warmAir);
	}

	@Test
	public void pauseAndResumeReachTheChairAndTheBannerLeadsBackToTheRunningProgram() throws Exception {
		MassageProgramControlPanelActivity panel = toPlainControlPanel();

		phone.run(700);
		tap(R.id.top_panel_pause_btn);
		waitForCommand(UINFINITY_OPERATION_COMMAND.BTN_PAUSE);
		phone.waitUntil(() -> (phone.chair().status()[4] & 0x40) != 0, 3000, "the chair paused");
		assertEquals(View.VISIBLE, panel.findViewById(R.id.program_pause_layout).getVisibility());
		phone.run(700);
		tap(R.id.top_panel_pause_btn);
		waitForCommand(UINFINITY_OPERATION_COMMAND.BTN_PAUSE_CANCEL);
		phone.waitUntil(() -> (phone.chair().status()[4] & 0x40) == 0, 3000, "the chair running again");
		assertEquals(View.GONE, panel.findViewById(R.id.program_pause_layout).getVisibility());

		// Home shows the running program's banner; a tap on it opens the program's control panel
		phone.run(700);
		tap(R.id.top_panel_home_btn);
		phone.waitFor(HomeScreenActivity.class, 2000);
		phone.run(700);
		assertEquals(View.VISIBLE, phone.top().findViewById(R.id.top_panel_running_banner).getVisibility());
		tap(R.id.top_panel_running_banner);
		phone.waitFor(MassageProgramControlPanelActivity.class, 2000);
		phone.run(700);
		int beforeStop = phone.chair().receivedCommands().size();
		phone.click(R.id.massage_program_control_stop_btn);
		MassageProgramInfoActivity info = phone.waitFor(MassageProgramInfoActivity.class, 2000);
		assertEquals(ROW_RELAX, info.getIntent().getIntExtra("EXTRA_MASSAGE_PROGRAM_INDEX", -1));
		waitForCommandSince(beforeStop, UINFINITY_OPERATION_COMMAND.BTN_STORAGE_AND_KEY);
	}

	@Test
	public void luxeProgramRunsFromTheLuxeListAndItsBannerKeepsItsInfoPage() throws Exception {
		phone.toHome(true, false);
		// Home Luxe > Massage is the standard list
		phone.click(R.id.home_screen_menu_massage);
		phone.waitFor(MassageProgramListActivity.class, 2000);
		clickRow(ROW_RELAX);
		phone.waitFor(MassageProgramInfoActivity.class, 2000);
		phone.run(700);
		tap(R.id.top_panel_back_btn);
		phone.waitFor(MassageProgramListActivity.class, 2000);
		phone.run(700);
		tap(R.id.top_panel_back_btn);
		phone.waitFor(HomeScreenActivityLuxe.class, 2000);

		phone.click(R.id.home_screen_menu_luxe);
		phone.waitFor(MassageProgramListActivityLuxe.class, 2000);
		clickRow(LUXE_ROW_SECOND);
		MassageProgramInfoActivityLuxe info = phone.waitFor(MassageProgramInfoActivityLuxe.class, 2000);
		phone.run(700);
		int beforeStart = phone.chair().receivedCommands().size();
		phone.click(R.id.massage_program_info_toggle_btn);
		phone.waitFor(ShoulderPositionDetectActivityLuxe.class, 5000);
		waitForCommandSince(beforeStart, UINFINITY_OPERATION_COMMAND.PROG_SCHOLAR_ENERGISE);
		phone.chair().tick(5);
		phone.waitFor(MassageProgramControlPanelActivityLuxe.class, 3000);

		phone.run(700);
		phone.click(R.id.massage_program_control_panel_menu_function_btn);
		Activity function = phone.waitFor(FunctionActivityLuxe.class, 2000);
		phone.run(700);
		UINFINITY_OPERATION_COMMAND headAir = FunctionHeadPageLuxe.sCurrentManualAirLevel == 3
				? UINFINITY_OPERATION_COMMAND.HEAD_AIR_ON : UINFINITY_OPERATION_COMMAND.HEAD_AIR_OFF;
		tapControl(function, R.id.function_page_control_air);
		waitForCommand(headAir);
		phone.click(R.id.function_ok_btn);
		phone.waitFor(MassageProgramControlPanelActivityLuxe.class, 2000);

		// back on the running program's own Luxe info page, its banner opens the control panel over it
		// (the plain info page last showed Relax, so only the Luxe page's own index matches the running program)
		phone.run(700);
		tap(R.id.top_panel_back_btn);
		assertSame(info, phone.waitFor(MassageProgramInfoActivityLuxe.class, 2000));
		phone.run(700);
		tap(R.id.top_panel_running_banner);
		phone.waitFor(MassageProgramControlPanelActivityLuxe.class, 2000);
		assertFalse("the info page stays", info.isFinishing());

		phone.run(700);
		int beforeStop = phone.chair().receivedCommands().size();
		phone.click(R.id.massage_program_control_stop_btn);
		assertSame(info, phone.waitFor(MassageProgramInfoActivityLuxe.class, 2000));
		waitForCommandSince(beforeStop, UINFINITY_OPERATION_COMMAND.BTN_STORAGE_AND_KEY);
		phone.waitUntil(() -> phone.chair().status()[9] == 0, 3000, "the chair stopped");
	}

	@Test
	public void kneadDownAndTapSpeedsGoOutInTheParameterBytes() {
		uInfinityComProtocol protocol = new uInfinityComProtocol(
				new iBridgeStreamService(new ByteArrayInputStream(new byte[0]), new ByteArrayOutputStream()), null);
		uInfinityComProtocol.uInfinityParameter parameter = protocol.getParameter();
		UINFINITY_WIDTH width = parameter.getWidth();

		// setParaWithDefault() takes the parameter through the five PARA0 bytes the chair is sent
		protocol.writeOpCmd(UINFINITY_OPERATION_COMMAND.MANUAL_KNEAD_DN_HIGH, UINFINITY_OPERATION_MODE.ONESHOT);
		parameter.setParaWithDefault();
		assertEquals(UINFINITY_STRENGTH.HIGH, parameter.getSpeed());
		assertEquals(UINFINITY_KNEAD_DIRECTION.DOWN, parameter.getKneadDirection());
		assertEquals(width, parameter.getWidth());

		protocol.writeOpCmd(UINFINITY_OPERATION_COMMAND.MANUAL_TAP_LOW, UINFINITY_OPERATION_MODE.ONESHOT);
		parameter.setParaWithDefault();
		assertEquals(UINFINITY_STRENGTH.LOW, parameter.getSpeed());
		assertEquals(UINFINITY_TYPE.TAP, parameter.getType());
		assertEquals(width, parameter.getWidth());
	}

	/** Home > Massage > Relax > Start; the chair ends its shoulder search and the control panel opens. */
	private MassageProgramControlPanelActivity toPlainControlPanel() throws Exception {
		phone.toHome(false, false);
		phone.click(R.id.home_screen_menu_massage);
		phone.waitFor(MassageProgramListActivity.class, 2000);
		clickRow(ROW_RELAX);
		phone.waitFor(MassageProgramInfoActivity.class, 2000);
		phone.run(700);
		phone.click(R.id.massage_program_info_toggle_btn);
		phone.waitFor(ShoulderPositionDetectActivity.class, 5000);
		phone.chair().tick(5);
		return phone.waitFor(MassageProgramControlPanelActivity.class, 3000);
	}

	private void clickRow(int row) {
		ListView list = (ListView) phone.top().findViewById(R.id.massage_program_list_view);
		list.performItemClick(null, row, row);
		phone.run(100);
	}

	/** A tap as a user can make it: only on a shown, enabled view. */
	private void tap(int viewId) {
		View view = phone.top().findViewById(viewId);
		assertTrue(view.isShown() && view.isEnabled());
		phone.click(viewId);
	}

	/** Taps the button of an adjustment control; the control reports the level after its delay. */
	private void tapControl(Activity activity, int controlId) {
		View button = activity.findViewById(controlId).findViewById(R.id.adjustment_control_button);
		assertTrue(button.isEnabled());
		button.performClick();
		phone.run(600);
	}

	private void waitForCommand(UINFINITY_OPERATION_COMMAND command) {
		phone.waitUntil(() -> phone.chair().receivedCommands().contains(id(command)), 3000, command.name());
	}

	/** Waits for the command among those that reached the chair after the first `from` ones. */
	private void waitForCommandSince(int from, UINFINITY_OPERATION_COMMAND command) {
		phone.waitUntil(() -> phone.chair().receivedCommandsSince(from).contains(id(command)), 3000, command.name());
	}

	private static int id(UINFINITY_OPERATION_COMMAND command) {
		return command.getID() & 0xFF;
	}

	private static List<Integer> ids(UINFINITY_OPERATION_COMMAND... commands) {
		List<Integer> ids = new ArrayList<>();
		for (UINFINITY_OPERATION_COMMAND command : commands) {
			ids.add(id(command));
		}
		return ids;
	}

	private static List<Integer> tail(List<Integer> commands, int n) {
		return commands.subList(commands.size() - n, commands.size());
	}
}
