package robottest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Properties;

import org.junit.Test;

import robotserver.RobotServer;

public class RobotTestMainTest {

	@Test
	public void drivesTheSquareAndPrintsTheReadings() throws Exception {
		Properties settings = RobotServer.load("stubs/robotserver.properties");
		ByteArrayOutputStream ran = new ByteArrayOutputStream();
		// Port 0 lets the system pick a free port, which getPort then reports for main's
		// arguments.
		RobotServer server = RobotServer.start(settings, new PrintStream(ran, true), 0);
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		System.setOut(new PrintStream(printed, true));
		try {
			RobotTest.main(new String[] {"127.0.0.1", "" + server.getPort()});
		} finally {
			// Restored in finally, so a failing main cannot leave later tests printing into the
			// buffer.
			System.setOut(stdout);
			server.close();
		}
		String out = printed.toString();
		assertTrue(out, out.contains("connected."));
		assertTrue(out, out.contains("Sensors: " + settings.getProperty("sensors") + "\n"));
		assertTrue(out, out.contains("Battery: " + settings.getProperty("battery") + "\n"));
		// Distances are expected as the settings values joined by '|' with a trailing '|', so "10
		// 20" reads "10|20|".
		assertTrue(out, out.contains("Distances: " + settings.getProperty("distances").replace(' ', '|') + "|\n"));
		assertTrue(out, out.endsWith("Bye.\n"));
		String[] lines = ran.toString().split("\n");
		assertEquals(4, Arrays.stream(lines).filter("fd 250"::equals).count());
		assertEquals(4, Arrays.stream(lines).filter("rt 720"::equals).count());
	}
}
