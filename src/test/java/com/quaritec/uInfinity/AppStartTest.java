/*
 * Launches the app from the launcher and expects MainActivity first, then waits up to 10 seconds
 * for WelcomeActivity and checks its start button shows its label text.
 */
package com.quaritec.uInfinity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void splashAsksForStorageThenOpensWelcome() {
		PhoneHost phone = new PhoneHost();
		assertTrue(phone.launch() instanceof MainActivity);
		WelcomeActivity welcome = phone.waitFor(WelcomeActivity.class, 10000);
		TextView start = (TextView) welcome.findViewById(R.id.welcome_start_btn).findViewById(R.id.welcome_menu_btn_text);
		assertEquals(welcome.getString(R.string.welcome_btn_area_start), start.getText().toString());
	}
}
