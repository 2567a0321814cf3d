/*
 * Robolectric tests that drive MainActivity the way its UDP sender would, by writing
 * newline-separated key=value text to loopback port 1026 and reading the activity's static views.
 * Each test first waits until the port is free, then sets up a fresh activity. The tests then pump
 * the main looper through await until the views show the expected text. Teardown stops the
 * activity, which must release the port before the next test can bind it.
 */
package net.velvatec.tiger;

import static net.velvatec.tiger.MainActivity.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Looper;
import android.view.WindowManager;
import java.net.*;
import java.util.function.BooleanSupplier;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	ActivityController<MainActivity> controller;

	@Before
	public void start() throws Exception {
		awaitFreePort();
		controller = Robolectric.buildActivity(MainActivity.class).setup();
	}

	@After
	public void stop() {
		controller.stop();
	}

	// Waits, for at most two seconds, until no receiver holds port 1026.
	static void awaitFreePort() throws Exception {
		// Each failed bind is retried after 50 ms; try-with-resources closes a successful probe at
		// once, so the port is free again for the activity.
		for (long end = System.currentTimeMillis() + 2000; ; Thread.sleep(50)) {
			try (DatagramSocket socket = new DatagramSocket(1026)) {
				return;
			} catch (SocketException e) {
				// The assertion fails the test only once the two-second deadline has passed.
				assertTrue(System.currentTimeMillis() < end);
			}
		}
	}

	// Sends data, if any, to port 1026 and idles the main looper until done, for at most five seconds.
	static void await(String data, BooleanSupplier done) throws Exception {
		long end = System.currentTimeMillis() + 5000;
		try (DatagramSocket socket = new DatagramSocket()) {
			while (!done.getAsBoolean()) {
				assertTrue(System.currentTimeMillis() < end);
				// The packet is resent on every pass, so a datagram that arrives before the
				// receiver is ready is not fatal.
				if (data != null) socket.send(new DatagramPacket(data.getBytes(), data.length(), InetAddress.getLoopbackAddress(), 1026));
				Thread.sleep(50);
				// Idling runs the UI updates the receiver posted, so done sees them.
				shadowOf(Looper.getMainLooper()).idle();
			}
		}
	}

	@Test
	public void showsReadingsAndKeepsThemThroughRotation() throws Exception {
		MainActivity activity = controller.get();
		assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		Configuration landscape = new Configuration(activity.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		controller.configurationChange(landscape);
		// The same instance after the change shows the activity is not recreated on rotation.
		assertSame(activity, controller.get());
		await(null, () -> StatusView.length() > 0);
		// The malformed noise line and the unknown who key must not block the three known values.
		await("depth=12.5\nspeed=3\nten=40\nnoise\nwho=1\n", () -> TenView.length() > 0);
		// The trailing space means the status view must be empty once data arrives.
		assertEquals("12.5 3 40 ", DepthView.getText() + " " + SpeedView.getText() + " " + TenView.getText() + " " + StatusView.getText());
		assertEquals(Color.rgb(223, 134, 35), DepthView.getCurrentTextColor());
		await("updown=-1\n", () -> DepthView.getText().toString().equals("-1"));
		assertEquals(Color.YELLOW, DepthView.getCurrentTextColor());
	}

	@Test
	public void flashesNotConnectedWhileSilent() throws Exception {
		// With nothing sent, the status text first appears and then clears.
		await(null, () -> StatusView.getText().toString().equals("未连接"));
		await(null, () -> StatusView.length() == 0);
	}

	@Test
	public void backMenuAndStopFreeThePortAndRestartReceivesAgain() throws Exception {
		MainActivity activity = controller.get();
		assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings)));
		activity.onBackPressed();
		// Back must not finish the activity.
		assertFalse(activity.isFinishing());
		controller.stop();
		awaitFreePort();
		controller.restart();
		await("speed=7\n", () -> SpeedView.getText().toString().equals("7"));
	}
}
