/*
 * Command-line check of RemoteRobot. It connects to the host given as the first argument, with an
 * optional port as the second. It then drives four forward-then-right-turn moves, waiting for each
 * to finish. Finally it prints the sensor, battery and distance readings and closes the
 * connection.
 */
package robottest;

import java.io.IOException;

import sk.obvodor.robot.RemoteRobot;

public class RobotTest {
	public static void main(String[] args) throws InterruptedException {

		if(args.length < 1) {
			System.out.println("usage: java TestRemoteRobot ip-address [port]");
		} else {

			RemoteRobot r;
			if(args.length > 1) {
				r = new RemoteRobot(null, Integer.parseInt(args[1]));
			} else {
				r = new RemoteRobot(null);
			}

			System.out.print("Connecting to the remote robot at "
						+ args[0] + "...");
			// connect blocks until login and exclusive access either succeed or fail; on failure
			// only a short notice is printed and errMsg is not shown.
			if(r.connect(args[0],"robotuser","PASSWORD")) {
				System.out.println("connected.");
				System.out.println("connected.");

				try {
					for(int i = 0; i < 4; i++) {
						System.out.println("Moving forward...");
						// Each move must end before the next is sent; completed() becomes true
						// only after the server reports the submitted script done, polled here
						// every 30 ms.
						r.fd((short)250);
						while(!r.completed()) Thread.sleep(30);
						System.out.println("Turning right...");
						r.rt((short)720);
						while(!r.completed()) Thread.sleep(30);
					}
					System.out.println("Sensors: "+r.sensors());
					System.out.println("Battery: "+r.battery());
					System.out.println("Distances: "+r.distances());
				} catch (IOException e) {
					System.out.println("TestRemoteRobot: communication problem");
				}

				System.out.println("Closing the connection...");
				r.close();
				System.out.println("Bye.");
			} else {
				System.out.println("connect failed.");
			}
		}
	}
}
