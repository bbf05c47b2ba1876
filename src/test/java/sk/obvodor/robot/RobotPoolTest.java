/*
 * Creates Robot objects until the constructor throws, stopping after 1000. It expects at least one
 * success and a failure whose message names the full robot object pool.
 */
package sk.obvodor.robot;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class RobotPoolTest {

	@Test
	public void moreRobotsThanThePoolHoldsThrow() {
		List<Robot> made = new ArrayList<Robot>();
		Exception full = null;
		while (full == null && made.size() < 1000) {
			try {
				made.add(new Robot(0));
			} catch (Exception e) {
				full = e;
			}
		}
		assertFalse(made.isEmpty());
		assertNotNull(full);
		assertTrue(full.getMessage(), full.getMessage().contains("Too many objects in robot object pool"));
	}
}
