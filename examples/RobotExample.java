import sk.obvodor.robot.Robot;

/*
 * Drives a Robot a little through the driver library robotjava and prints what comes back.
 * Run after the build: java -cp target/classes -Djava.library.path=target examples/RobotExample.java
 */
public class RobotExample {
	public static void main(String[] args) throws Exception {
		Robot r = new Robot(0);
		System.out.println("connect: " + r.connect("localhost"));
		System.out.println("connected: " + r.connected());

		r.pd();
		r.fd(100);
		r.rt((short)90);
		r.fd(50);
		r.pu();

		r.setsimpos((short)120, (short)80, (short)0);
		r.moveto((short)150, (short)40);
		System.out.println("position: " + r.pos((short)0));

		System.out.println("adduser: " + r.adduser("student", "student1"));
		System.out.println("users: " + r.listusers());
	}
}
