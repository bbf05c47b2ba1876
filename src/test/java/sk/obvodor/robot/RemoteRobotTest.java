package sk.obvodor.robot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.awt.Button;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import robotserver.RobotServer;

public class RemoteRobotTest {

	private static final String HOST = "127.0.0.1";

	private final ByteArrayOutputStream ran = new ByteArrayOutputStream();
	private Properties settings;
	private RobotServer server;

	@Before
	public void startServer() throws IOException {
		settings = RobotServer.load("stubs/robotserver.properties");
		server = RobotServer.start(settings, new PrintStream(ran, true), 0);
	}

	@After
	public void stopServer() throws IOException {
		server.close();
	}

	/**
	 * Logs in with the password stored under "user.<name>" in the settings. Exclusive is passed
	 * negated to withoutExclusive, so true asks to hold the robot alone. The assertion message
	 * names the user whose login failed.
	 */
	private RemoteRobot connected(String user, Frame owner, boolean exclusive) {
		RemoteRobot r = new RemoteRobot(owner, server.getPort());
		r.withoutExclusive(!exclusive);
		assertTrue(user, r.connect(HOST, user, settings.getProperty("user." + user)));
		return r;
	}

	private List<String> ran() {
		return Arrays.asList(ran.toString().split("\n"));
	}

	/**
	 * Polls up to 200 times at 50 ms, about ten seconds, then asserts, so a condition that never
	 * holds fails the test instead of hanging it.
	 */
	private static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++)
			Thread.sleep(50);
		assertTrue(condition.getAsBoolean());
	}

	@Test
	public void connectRules() throws IOException {
		RemoteRobot wrong = new RemoteRobot(null, server.getPort());
		assertFalse(wrong.connect(HOST, "robotuser", "not" + settings.getProperty("user.robotuser")));
		assertEquals("denied", wrong.errMsg);

		// Binding port 0 and closing the socket at once yields a port with no listener, so the
		// next connect fails at the socket level.
		int closedPort;
		try (ServerSocket free = new ServerSocket(0)) {
			closedPort = free.getLocalPort();
		}
		assertFalse(new RemoteRobot(null, closedPort).connect(HOST, "robotuser", "PASSWORD"));

		// While robotuser holds exclusive access, another exclusive login is refused as "busy",
		// but a non-exclusive one succeeds; once the holder closes, student can take exclusive
		// access.
		RemoteRobot holder = connected("robotuser", null, true);
		RemoteRobot other = new RemoteRobot(null, server.getPort());
		assertFalse(other.connect(HOST, "student", settings.getProperty("user.student")));
		assertEquals("busy", other.errMsg);
		connected("student", null, false);

		holder.close();
		connected("student", null, true);
	}

	@Test
	public void forceLogoffKicksTheHolderWhoseNextCommandFails() throws Exception {
		RemoteRobot holder = connected("robotuser", null, true);
		RemoteRobot admin = new RemoteRobot(null, server.getPort());
		admin.forceLogoff(true);
		// The admin login and the kick check on the server use these two settings, so they must
		// hold the same password.
		assertEquals(settings.getProperty("admin.password"), settings.getProperty("user.admin"));
		assertTrue(admin.connect(HOST, "admin", settings.getProperty("user.admin")));
		// The sensors request is a round trip after login, and the sleep gives the kick time to
		// close the holder's socket, so the holder's next command throws.
		admin.sensors();
		Thread.sleep(300);
		assertThrows(IOException.class, () -> holder.fd((short)10));
	}

	@Test
	public void scriptsRunOnTheServerUntilDoneOrStopped() throws Exception {
		RemoteRobot r = connected("robotuser", null, true);
		// A move runs as a server-side script, so completed is false right after the call and
		// turns true once the server reports the end.
		r.fd((short)120);
		assertFalse(r.completed());
		await(r::completed);
		assertTrue(ran().containsAll(Arrays.asList("fd 120", "nop")));

		StringBuilder script = new StringBuilder();
		for (int i = 0; i < 100; i++)
			script.append(" 0          lt 1\n");
		r.sendScript(script.toString());
		await(() -> ran().contains("lt 1"));
		r.stopscript();
		await(r::completed);
		assertTrue(ran().stream().filter("lt 1"::equals).count() < 50);
	}

	@Test
	public void readingsComeFromTheServer() throws IOException {
		RemoteRobot r = connected("robotuser", null, true);
		assertEquals(Integer.parseInt(settings.getProperty("sensors")), r.sensors());
		assertEquals(Integer.parseInt(settings.getProperty("battery")), r.battery());
		assertEquals(settings.getProperty("distances").replace(' ', '|') + "|", r.distances());
		assertEquals(settings.getProperty("position"), r.globalpos((short)0));
	}

	@Test
	public void messageOpensTheReceiversDialog() throws Exception {
		// The frame owns the dialog that RemoteRobot opens for student when a message arrives. The
		// server relays the message to every other logged-in client, and the label reads "sender:
		// text".
		Frame frame = new Frame();
		try {
			connected("student", frame, true);
			connected("robotuser", null, false).sendMessage("student", "hello there");
			await(() -> frame.getOwnedWindows().length > 0 && frame.getOwnedWindows()[0].isShowing());
			Window d = frame.getOwnedWindows()[0];
			assertTrue(d instanceof Dialog);
			Button close = null;
			String text = null;
			for (Component c : ((Dialog) d).getComponents()) {
				if (c instanceof Label)
					text = ((Label) c).getText();
				if (c instanceof Button)
					close = (Button) c;
			}
			assertEquals("robotuser: hello there", text);
			// dispatchEvent delivers the action on this thread, so the check that follows already
			// sees the dialog disposed.
			close.dispatchEvent(new ActionEvent(close, ActionEvent.ACTION_PERFORMED, close.getLabel()));
			assertFalse(d.isDisplayable());
		} finally {
			frame.dispose();
		}
	}
}
