/*
 * Runs MainActivity under Robolectric as a manual harness rather than a check. It repeatedly idles
 * the main looper and prints a one-line summary of the four views, including the depth colour in
 * hex, whenever that summary differs from the last one printed.
 */
package net.velvatec.tiger;

import static net.velvatec.tiger.MainActivity.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

// Starts MainActivity as the launcher does and, for -Dseconds seconds, prints its screen whenever it changes.
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void run() throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		String shown = "";
		// Long.getLong reads the seconds system property and falls back to 60, so 60 s gives a
		// deadline 60000 ms ahead.
		for (long end = System.currentTimeMillis() + 1000 * Long.getLong("seconds", 60); System.currentTimeMillis() < end; Thread.sleep(100)) {
			shadowOf(Looper.getMainLooper()).idle();
			String screen = "depth=" + DepthView.getText() + " (#" + Integer.toHexString(DepthView.getCurrentTextColor())
					+ ") speed=" + SpeedView.getText() + " ten=" + TenView.getText() + " status=" + StatusView.getText();
			// Unchanged screens are skipped, and the assignment updates shown in the same step.
			if (!screen.equals(shown)) System.out.println(shown = screen);
		}
		// Stopping releases port 1026 for whatever runs next.
		controller.stop();
	}
}
