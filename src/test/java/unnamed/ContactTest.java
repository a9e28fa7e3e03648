package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.Test;

/** Body-body and body-ground contacts, stepped through Model.read and Model.solve. */
public class ContactTest {
	private static final int PX = 4096;
	private static final int[] BOX = { -10 * PX, -10 * PX, -10 * PX, 10 * PX, 10 * PX, 10 * PX, 10 * PX, -10 * PX };
	private static final int MOVING = WorldWriter.DYNAMIC | WorldWriter.COLLIDABLE | WorldWriter.ACTIVE;
	private static final int FIXED = WorldWriter.COLLIDABLE | WorldWriter.ACTIVE;
	private static int files;

	private static Model read(WorldWriter w) throws Exception {
		return Model.read(new BitReader(w.saveResource("contact" + files++ + ".phy")));
	}

	private static void step(Model m, int steps) {
		for (int i = 0; i < steps; i++) {
			m.solve();
		}
	}

	private static double px(int v) {
		return v / (double) PX;
	}

	/** Boxes of 20 px at the (x, y) pairs (bodies 0, 1, ..), over ground at y = 100 of a type (-1: none). */
	private static WorldWriter boxes(int groundType, int[] xy) {
		WorldWriter w = new WorldWriter();
		int box = w.polygon(BOX, 0, 1024, 4096);
		for (int i = 0; i < xy.length; i += 2) {
			w.body(box, xy[i] * PX, xy[i + 1] * PX, 0, MOVING, 0, 0);
		}
		if (groundType >= 0) {
			w.ground(0, 100 * PX, 300 * PX, 100 * PX, groundType);
		}
		return w;
	}

	@Test
	public void boxDroppedOnGroundComesToRest() throws Exception {
		Model m = read(boxes(0, new int[] { 50, 0 }));
		step(m, 300);
		Body box = m.findNodeById(0);
		assertEquals(90, px(box.position.y), 0.25);
		assertEquals(0, px(box.velocity.y), 0.1);
		assertEquals(0, MathUtil.angleDifference(0, box.angle), 200000);
	}

	@Test
	public void oneSidedGroundHoldsOnlyFromItsSolidSide() throws Exception {
		// type 1 holds from above: a box thrown up from below passes and lands on top
		Model m = read(boxes(1, new int[] { 100, 150 }));
		Body box = m.findNodeById(0);
		box.velocity.set(0, -150 * PX);
		step(m, 200);
		assertEquals(90, px(box.position.y), 0.25);
		// type 2 holds from below: the same throw is stopped and the box falls back
		m = read(boxes(2, new int[] { 100, 150 }));
		box = m.findNodeById(0);
		box.velocity.set(0, -150 * PX);
		int highest = box.position.y;
		for (int i = 0; i < 100; i++) {
			m.solve();
			highest = Math.min(highest, box.position.y);
		}
		assertTrue(px(highest) > 109.75);
		assertTrue(box.velocity.y > 0);
	}

	@Test
	public void boxesThatMeetPushApart() throws Exception {
		// two boxes placed 6 px into each other, two more running into each other
		WorldWriter w = boxes(-1, new int[] { 50, 50, 64, 50, 50, 150, 100, 150 });
		w.settings(0, 0, 0, 0);
		Model m = read(w);
		Body c = m.findNodeById(2), d = m.findNodeById(3);
		c.velocity.set(40 * PX, 0);
		d.velocity.set(-40 * PX, 0);
		step(m, 60);
		assertTrue(px(m.findNodeById(1).position.x - m.findNodeById(0).position.x) > 19.75);
		assertTrue(px(d.position.x - c.position.x) > 19.75);
		assertTrue(d.velocity.x >= c.velocity.x);
	}

	@Test
	public void circlesMeetPolygonsAndCircles() throws Exception {
		WorldWriter w = new WorldWriter();
		int box = w.polygon(BOX, 0, 1024, 4096);
		int ball = w.circle(10 * PX, 0, 1024, 4096);
		w.body(box, 50 * PX, 100 * PX, 0, FIXED, 0, 0);
		w.body(ball, 55 * PX, 40 * PX, 0, MOVING, 0, 0);
		w.body(ball, 150 * PX, 50 * PX, 0, MOVING, 0, 0);
		w.body(ball, 250 * PX, 50 * PX, 0, MOVING, 0, 0);
		w.body(ball, 35 * PX, 40 * PX, 0, MOVING, 0, 0);
		w.settings(0, 0, 0, 0);
		Model m = read(w);
		Body onBox = m.findNodeById(1), left = m.findNodeById(2), right = m.findNodeById(3);
		Body corner = m.findNodeById(4);
		onBox.velocity.set(0, 100 * PX);
		corner.velocity.set(0, 100 * PX);
		left.velocity.set(60 * PX, 0);
		right.velocity.set(-60 * PX, 0);
		step(m, 60);
		// a ball stops on a polygon's face and glances off its corner; two balls stop at their surfaces
		assertEquals(80, px(onBox.position.y), 0.25);
		assertTrue(corner.velocity.x < 0 && px(corner.position.y) > 90);
		assertEquals(50, px(m.findNodeById(0).position.x), 0);
		assertTrue(px(right.position.x - left.position.x) > 19.75);
		assertTrue(left.velocity.x <= right.velocity.x);
	}

	@Test
	public void ballRollsDownSlopeWithoutSliding() throws Exception {
		WorldWriter w = new WorldWriter();
		w.body(w.circle(10 * PX, 0, 4096, 4096), 20 * PX, 0, 0, MOVING, 0, 0);
		w.ground(0, 20 * PX, 400 * PX, 220 * PX, 0);
		Model m = read(w);
		Body ball = m.findNodeById(0);
		// the arm from the centre to the touching point, down into the slope (normal (1, -2) / sqrt 5)
		double rx = -10 / Math.sqrt(5), ry = 20 / Math.sqrt(5);
		for (int s = 0; s < 60; s++) {
			m.solve();
			double spin = ball.angularVelocity / (double) (1 << 24);
			double vx = px(ball.velocity.x) + spin * ry, vy = px(ball.velocity.y) - spin * rx;
			if (s >= 20) {
				assertEquals(0, Math.sqrt(vx * vx + vy * vy), 0.5);
			}
		}
		assertTrue(px(ball.velocity.x) > 40);
	}

	@Test
	public void particlesStayOutOfGroundAndBodies() throws Exception {
		WorldWriter w = boxes(1, new int[0]);
		w.body(0, 150 * PX, 80 * PX, 0, FIXED, 0, 0);
		w.emitter(-1, false, 40 * PX, 0, 160 * PX, 0,
				new int[] { 0, 0, 0, 0, 20 * PX, 0, 100 * 82241, 0, 200, 2048, 4096, 0 });
		Model m = read(w);
		Field emitters = Model.class.getDeclaredField("emitters");
		emitters.setAccessible(true);
		CollisionQuery q = (CollisionQuery) ((Vector) emitters.get(m)).elementAt(0);
		int landed = 0;
		for (int s = 0; s < 120; s++) {
			m.solve();
			for (int k = 0; k < q.particleCount; k++) {
				if (q.lifetimes[k] > 0) {
					// the last position a particle was held at
					int x = q.prevX[k], y = q.prevY[k];
					assertTrue(y <= 100 * PX);
					assertTrue(x <= 141 * PX || x >= 159 * PX || y <= 71 * PX || y >= 90 * PX);
					landed += y > 99 * PX ? 1 : 0;
				}
			}
		}
		assertTrue(landed > 0);
	}
}
