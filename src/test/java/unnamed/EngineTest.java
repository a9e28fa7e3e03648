/*
 * Builds small worlds with WorldWriter, saves each as a named resource, reads it back through
 * BitReader into a Model and steps it with solve, checking pins, rods, motors, timelines, emitters
 * and copies made by the Model copy constructor. Distances are fixed point with P = 4096 units per
 * pixel, and angles and spins use RAD = 1 << 24, so a spin of 3 * RAD reads as 3.0. The last tests
 * call Polygon, Matrix2, Model.compactIndices and ContactManager directly, with no world.
 */
package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Test;

/** Small worlds written with WorldWriter, read by Model.read and stepped by Model.solve. */
public class EngineTest {
	/**
	 * ALL is collidable and active but not dynamic, which makes a body fixed; DYN adds DYNAMIC so
	 * solve moves it.
	 */
	static final int P = 4096, RAD = 1 << 24, ALL = WorldWriter.COLLIDABLE | WorldWriter.ACTIVE,
			DYN = ALL | WorldWriter.DYNAMIC;

	/**
	 * Each world needs its own resource name; read returns null for a header it does not accept.
	 */
	static Model load(WorldWriter w, String name) throws Exception {
		return Model.read(new BitReader(w.saveResource(name)));
	}

	static void step(Model m, int n) {
		for (int i = 0; i < n; i++) {
			m.solve();
		}
	}

	/**
	 * Corners run (-,-), (+,-), (+,+), (-,+) around the centre; box(40, 10) spans x from -81920 to
	 * 81920 and y from -20480 to 20480.
	 */
	static int[] box(int w, int h) {
		return new int[] { -w * P / 2, -h * P / 2, w * P / 2, -h * P / 2, w * P / 2, h * P / 2, -w * P / 2, h * P / 2 };
	}

	/**
	 * Distance between two points, in pixels.
	 */
	static double dist(Vec2 a, Vec2 b) {
		return Math.sqrt(Math.pow(a.x - b.x, 2) + Math.pow(a.y - b.y, 2)) / P;
	}

	/** A 40x10 box (id 0) with a wheel (id 1) pinned 10 px under it, over a slope going down to the right. */
	static WorldWriter car(boolean lock) {
		WorldWriter w = new WorldWriter();
		int box = w.polygon(box(40, 10), 0, 2048, 4096);
		int wheel = w.circle(8 * P, 0, 2048, 2048);
		w.body(box, 0, 0, 0, DYN, 1, 0);
		w.body(wheel, 0, 10 * P, 0, DYN, 1, 0);
		// Pins the box's point (0, 10 px) to the wheel's centre; lock decides whether the wheel
		// may turn against the box.
		w.pin(0, 0, 10 * P, 1, 0, 0, lock);
		// Ground from (-200, 20) to (600, 220) px, dropping 200 px over 800.
		w.ground(-200 * P, 20 * P, 600 * P, 220 * P, 0);
		return w;
	}

	@Test
	public void pinnedWheelStaysPinnedWhileFallingAndRolling() throws Exception {
		for (int lock = 0; lock < 2; lock++) {
			Model m = load(car(lock == 1), "car" + lock + ".phy");
			Body box = m.findNodeById(0), wheel = m.findNodeById(1);
			Vec2 anchor = new Vec2();
			for (int i = 0; i < 60; i++) {
				m.solve();
				// The pin point is recomputed from the box each step, so a gap shows at once.
				box.getWorldPoint(new Vec2(0, 10 * P), anchor);
				assertTrue("pin gap at step " + i, dist(anchor, wheel.position) < 0.5);
			}
			// The wheel starts at y = 10 px, so it must have dropped at least 10 px.
			assertTrue("fell", wheel.position.y > 20 * P);
			assertTrue("went downhill", wheel.position.x > 10 * P);
			// A locked wheel keeps within RAD / 20 of the box's angle; a free one must turn more
			// than RAD / 2 as it rolls.
			int turn = Math.abs(MathUtil.angleDifference(box.angle, wheel.angle));
			if (lock == 1) {
				assertTrue("lock keeps the angle: " + turn, turn < RAD / 20);
			} else {
				assertTrue("free wheel rolls: " + turn, turn > RAD / 2);
			}
		}
	}

	@Test
	public void jointsPullToTheirLength() throws Exception {
		WorldWriter w = new WorldWriter();
		w.settings(0, 100 * P, 0, 0);
		int b = w.polygon(box(20, 10), 0, 1024, 4096);
		w.body(b, 0, 0, 0, DYN, 1, 0);
		w.body(b, 100 * P, 0, 0, DYN, 1, 0);
		// Bodies 100 px apart joined at their centres; the check below expects them pulled in
		// under 55 px with the midpoint held at x = 50, as equal and opposite pulls leave it where
		// 0 and 100 put it.
		w.rod(0, 0, 0, 1, 0, 0, 50 * P, 40 * P);
		// a rigid rod from a fixed body to the corner of a box that swings down and turns
		w.body(b, 300 * P, 0, 0, ALL, 2, 0);
		// The bob starts at (330, 5), so its corner (-10, -5) sits at (320, 0), exactly 20 px from
		// the fixed body at (300, 0).
		w.body(b, 330 * P, 5 * P, 0, DYN, 2, 0);
		w.rod(2, 0, 0, 3, -10 * P, -5 * P, 20 * P, 0);
		Model m = load(w, "joints.phy");
		Body a = m.findNodeById(0), c = m.findNodeById(1), bob = m.findNodeById(3);
		double least = 100;
		Vec2 end = new Vec2();
		for (int i = 0; i < 40; i++) {
			m.solve();
			least = Math.min(least, dist(a.position, c.position));
			bob.getWorldPoint(new Vec2(-10 * P, -5 * P), end);
			assertEquals("rod length at step " + i, 20.0, dist(end, new Vec2(300 * P, 0)), 1.5);
		}
		assertTrue("spring pulled in: " + least, least < 55);
		assertEquals("spring forces are equal and opposite", 50.0, (a.position.x + c.position.x) / 2.0 / P, 0.5);
		assertTrue("bob turned", Math.abs(MathUtil.angleDifference(0, bob.angle)) > RAD / 10);
	}

	@Test
	public void motorReachesItsTargetSpinAndSpeed() throws Exception {
		WorldWriter w = new WorldWriter();
		w.settings(0, 0, 0, 0);
		w.body(w.circle(10 * P, 0, 1024, 8192), 0, 0, 0, DYN, 0, 0);
		w.body(w.polygon(box(20, 10), 0, 1024, 8192), 200 * P, 0, 0, DYN, 0, 0);
		// A spin motor on the wheel and a velocity motor of (50, -20) px on the box; five steps
		// are enough to reach both within the tolerances below.
		w.motor(0, 3 * RAD, 0, 1000 * P, 1);
		w.motor(1, 50 * P, -20 * P, 1000 * P, 4);
		Model m = load(w, "motor.phy");
		step(m, 5);
		Body wheel = m.findNodeById(0), box = m.findNodeById(1);
		assertEquals(3.0, wheel.angularVelocity / (double) RAD, 0.03);
		assertEquals(50.0, box.velocity.x / (double) P, 0.5);
		assertEquals(-20.0, box.velocity.y / (double) P, 0.5);
	}

	@Test
	public void timelineDrivesItsTarget() throws Exception {
		WorldWriter w = new WorldWriter();
		w.body(w.polygon(box(10, 10), 0, 1024, 4096), 0, 0, 0, ALL, 0, 0);
		// velocity 40 px/s for frames 1..4, then back to the origin
		w.target(w.timeline(false, new int[] { 2, 40 * P, 0, 4, 1, 0, 0, 1 }), 0);
		Model m = load(w, "timeline.phy");
		Body b = m.findNodeById(0);
		step(m, 4);
		// At 8 px after four steps; two steps later it is back down to 2 px, moving toward the
		// origin.
		assertEquals(8.0, b.position.x / (double) P, 0.2);
		step(m, 2);
		assertEquals(2.0, b.position.x / (double) P, 0.2);
	}

	@Test
	public void emittedParticlesFallAndStopOnTheGround() throws Exception {
		WorldWriter w = new WorldWriter();
		w.ground(-120 * P, 50 * P, 120 * P, 50 * P, 0);
		// 20 particles from the line y = 0, x 0..20, straight down at 10 px/s, living 200 steps
		int life = (int) ((200L << 24) / 204) + 4096;
		int[] p = { 6434, 0, 10 * P, 0, 164482, 0, life, 0, 20, 2048, 4096, 0 };
		w.emitter(-1, false, 0, 0, 20 * P, 0, p);
		// and 20 more from a line 200 px wide, x -100..100, that a body holds
		w.body(w.polygon(box(2, 2), 0, 1024, 4096), -100 * P, 0, 0, WorldWriter.ACTIVE, 0, 0);
		w.emitter(0, true, 0, 0, 200 * P, 0, p);
		Model m = load(w, "emitter.phy");
		// emitters is private; element s is the s-th emitter in the order they were written.
		Field f = Model.class.getDeclaredField("emitters");
		f.setAccessible(true);
		// After 100 steps all 20 particles of each emitter must still live and sit at y = 50 px,
		// the ground line.
		step(m, 100);
		for (int s = 0; s < 2; s++) {
			CollisionQuery q = (CollisionQuery) ((java.util.Vector) f.get(m)).elementAt(s);
			int live = 0;
			for (int i = 0; i < q.particleCount; i++) {
				if (q.lifetimes[i] > 0) {
					live++;
					assertEquals("particle " + i + " on the ground", 50.0, q.posY[i] / (double) P, 1.0);
				}
			}
			assertEquals(20, live);
		}
	}

	@Test
	public void copiedWorldStepsAsItsOriginal() throws Exception {
		WorldWriter w = car(true);
		// A rod, a motor and a looping timeline are added so the copy has to carry each kind.
		w.rod(0, -20 * P, 0, 1, 0, 0, 20 * P, 4 * P);
		w.motor(1, RAD, 0, 100 * P, 1);
		w.target(w.timeline(true, new int[] { 4, 4000, 0, 2 }), 0);
		Model a = load(w, "copy.phy");
		// Copied before any step; stepped side by side, the two must match exactly, not just
		// closely.
		Model b = new Model(a);
		for (int i = 0; i < 40; i++) {
			a.solve();
			b.solve();
			for (int k = 0; k < 2; k++) {
				assertEquals(a.getNodes()[k].position.x, b.getNodes()[k].position.x);
				assertEquals(a.getNodes()[k].position.y, b.getNodes()[k].position.y);
				assertEquals(a.getNodes()[k].angle, b.getNodes()[k].angle);
			}
		}
		// The world really moved, so the equal values are not both untouched start values.
		assertTrue(a.getNodes()[0].position.y > 10 * P);
	}

	@Test
	public void copyKeepsEveryPinTargetEvenAnEmptyOne() throws Exception {
		WorldWriter w = new WorldWriter();
		w.body(w.polygon(box(10, 10), 0, 1024, 4096), 0, 0, 0, ALL, 0, 0);
		int t = w.timeline(false, new int[] { 2, 40 * P, 0, 4 });
		w.target(t, 0, t + 1, 0); // its second pair names no timeline: the slot stays empty
		// Thirty-two more targets on the same body, beside the pair with the empty slot.
		for (int i = 0; i < 32; i++) {
			w.target(t, 0);
		}
		Model a = load(w, "targets.phy");
		Model b = new Model(a);
		step(a, 4);
		step(b, 4);
		// The copy must still move, as the original does.
		assertTrue(b.findNodeById(0).position.x > 0);
		assertEquals(a.findNodeById(0).position.x, b.findNodeById(0).position.x);
	}

	@Test
	public void headerOutsideKnownVersionsReadsAsNull() throws Exception {
		// Headers the reader does not accept give null, not an exception.
		assertNull(load(new WorldWriter(2816), "v11.phy"));
		assertNull(load(new WorldWriter(255), "v0.phy"));
		assertNotNull(load(new WorldWriter(2560), "v10.phy"));
	}

	@Test
	public void polygonMassInertiaAndAxes() {
		int[] b = box(20, 10);
		Vec2[] ccw = new Vec2[4];
		for (int i = 0; i < 4; i++) {
			ccw[i] = new Vec2(b[2 * i], b[2 * i + 1]);
		}
		Polygon p = new Polygon(ccw);
		// A scale of 8192 gives an inverse mass of 1 << 23.
		p.setScale(8192);
		assertEquals(1L << 23, p.invMass);
		// m (w^2 + h^2) / 12 = 2 * 500 / 12 px^2
		assertEquals(2 * 500 / 12.0, p.inertia / (double) P, 0.1);
		assertEquals(4, p.pairCount);
		// A single vertex makes a circle of radius 10 px; 10 squared over 2 gives the 50 checked.
		Polygon wheel = new Polygon(new Vec2[] { new Vec2(10 * P, 0) });
		assertEquals(50.0, wheel.inertia / (double) P, 0.1);
		// a 16 px wheel, whose radius squared overflows an int, still has its mass
		assertEquals(1L << 24, new Polygon(new Vec2[] { new Vec2(16 * P, 0) }).invMass);
	}

	@Test
	public void matrixTurnsAndInverts() {
		Matrix2 m = new Matrix2();
		m.setAngle(MathUtil.FULL_TURN / 4);
		Vec2 v = m.transform(new Vec2(100 * P, 0));
		// A quarter turn sends (100, 0) to (0, 100); adding P / 2 rounds y to the nearest pixel.
		assertEquals(0, v.x / P);
		assertEquals(100, (v.y + P / 2) / P);
		// One unit short of a full turn, (0, 100) comes back with an x that truncates to 0 px.
		m.setAngle(MathUtil.FULL_TURN - 1);
		m.transformComponents(0, 100 * P, v);
		assertEquals(0, v.x / P);
		m.setAngle(2 * RAD);
		// A copy is inverted, and the round trip must return (30, -70) within 0.05 px.
		Matrix2 inv = new Matrix2(m);
		inv.invert();
		Vec2 back = new Vec2();
		inv.transformInto(m.transform(new Vec2(30 * P, -70 * P)), back);
		assertEquals(30.0, back.x / (double) P, 0.05);
		assertEquals(-70.0, back.y / (double) P, 0.05);
	}

	@Test
	public void indexListCompactsToItsLiveEntries() {
		// Returns how many entries are not -1; { -1, 5, -1, 7, -1 } gives 2 and leaves { 7, 5 } in
		// front, the later live entry moved into the first hole.
		assertEquals(1, Model.compactIndices(new int[] { 5, -1, -1 }, 3));
		int[] mixed = { -1, 5, -1, 7, -1 };
		assertEquals(2, Model.compactIndices(mixed, 5));
		assertArrayEquals(new int[] { 7, 5 }, java.util.Arrays.copyOf(mixed, 2));
	}

	@Test
	public void groundPairsSortedByLeftEnd() {
		// Each pair is stored with its lower-x end as A and sorted by A.x, giving -20, 5, 10. The
		// (50, 0)-(10, 5) pair of type 1 had its ends swapped and reads back as type 2; the
		// swapped type 0 pair stays 0.
		ContactManager c = new ContactManager();
		c.addPair(new Vec2(50, 0), new Vec2(10, 5), (short) 1);
		c.addPair(new Vec2(-20, 0), new Vec2(0, 0), (short) 1);
		c.addPair(new Vec2(30, 0), new Vec2(5, 0), (short) 0);
		assertEquals(-20, c.getPointA(0).x);
		assertEquals(5, c.getPointA(1).x);
		assertEquals(30, c.getPointB(1).x);
		assertEquals(10, c.getPointA(2).x);
		assertEquals(5, c.getPointA(2).y);
		assertArrayEquals(new short[] { 1, 0, 2 }, new short[] { c.contactTypes[0], c.contactTypes[1], c.contactTypes[2] });
	}
}
