package com.quaritec.uInfinity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs the app from its launcher activity on a phone that Robolectric stands in for,
 * and saves a screenshot of each screen it reaches under target/screens/.
 * Run it with: mvn -B test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartExample {

	@Test
	public void start() throws Exception {
		PhoneHost phone = new PhoneHost();
		phone.launch();
		phone.screenshot("splash");
		phone.waitFor(WelcomeActivity.class, 10000);
		phone.run(1000);
		phone.screenshot("welcome");
	}
}
