package com.quaritec.uInfinity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs the app from its launcher activity on a phone that Robolectric stands in for,
 * and saves a screenshot of each screen it reaches under target/screens/.
 * Run it with: mvn -B test -Dtest=StartExample (-Dluxe=true for an OS848 "Luxe" chair)
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartExample {

	@Test
	public void start() throws Exception {
		boolean luxe = Boolean.getBoolean("luxe");
		PhoneHost phone = new PhoneHost();
		phone.startWebServer();
		phone.toHome(luxe, true);
		phone.shutdown();
	}
}
