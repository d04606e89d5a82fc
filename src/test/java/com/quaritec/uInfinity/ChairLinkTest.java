/*
 * Checks the app's chair link through PhoneHost: pairing a plain or luxe chair reaches home with
 * the matching chair id, a lost link returns to Welcome, a second launcher tap leaves the link,
 * and back on Welcome ends the service. The service sits in a static field of
 * uInfinityServiceHelper, so each test reads it through getService(null, null), which returns the
 * existing instance; tearDown shuts PhoneHost down after each test.
 */
package com.quaritec.uInfinity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.peldatra.android.uinfinitydemo.Protocol.uInfinityComProtocolConstants;
import com.peldatra.android.uinfinitydemo.Protocol.uInfinityProgramConstants;
import com.peldatra.android.uinfinitydemo.Protocol.uInfinityServiceHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ChairLinkTest {
	private final PhoneHost phone = new PhoneHost();

	@After
	public void tearDown() {
		phone.shutdown();
	}

	@Test
	public void plainChairPairsAndOpensHome() throws Exception {
		phone.toHome(false, false);
		// With a service already running the null arguments are unused.
		assertEquals(4, uInfinityServiceHelper.getService(null, null).getState());
		assertEquals(uInfinityComProtocolConstants.UINFINITY_CHAIRID.OS838, CommonActivity.getLatestuInfinityParameter().getChairId());
		assertFalse(uInfinityProgramConstants.getIsLuxeChair());
	}

	@Test
	public void luxeChairPairsAndOpensLuxeHome() throws Exception {
		phone.toHome(true, false);
		assertEquals(uInfinityComProtocolConstants.UINFINITY_CHAIRID.OS848, CommonActivity.getLatestuInfinityParameter().getChairId());
		assertTrue(uInfinityProgramConstants.getIsLuxeChair());
	}

	@Test
	public void lostLinkSendsTheAppBackToWelcome() throws Exception {
		phone.toHome(false, false);
		phone.chair().stop();
		phone.waitFor(WelcomeActivity.class, 5000);
		// Any state below the 4 seen after pairing means the link is down.
		assertTrue(uInfinityServiceHelper.getService(null, null).getState() < 4);
	}

	@Test
	public void launcherTappedWhileTheAppRunsKeepsItsLinkToTheChair() throws Exception {
		phone.toHome(false, false);
		ActivityController<MainActivity> splash = Robolectric.buildActivity(MainActivity.class, PhoneHost.launcherIntent());
		// the phone puts the new splash on top of the app's running task
		shadowOf(splash.get()).setIsTaskRoot(false);
		splash.create();
		// The new splash finds it is not the task root and finishes during create.
		assertTrue(splash.get().isFinishing());
		splash.destroy();
		// Destroying that extra splash must leave the running service and its state.
		assertTrue(uInfinityServiceHelper.isServiceAlive());
		assertEquals(4, uInfinityServiceHelper.getService(null, null).getState());
	}

	@Test
	public void backOnWelcomeEndsTheAppAndItsService() {
		phone.launch();
		phone.waitFor(WelcomeActivity.class, 10000);
		phone.run(1000);
		assertTrue(uInfinityServiceHelper.isServiceAlive());
		phone.back();
		// No activity remains after back on Welcome.
		assertNull(phone.top());
		assertFalse(uInfinityServiceHelper.isServiceAlive());
	}
}
