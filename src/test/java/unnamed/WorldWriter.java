package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes a world file in the format BitReader documents, for Model.read. Every value is given as
 * stored: positions, lengths, velocities and material values with 12 fraction bits (4096 = 1
 * pixel or 1.0), angles and spins with 24. Items are numbered in the order they are added:
 * shapes (polygons and circles first, then cloths: one list), bodies, timelines. Then:
 * <pre>
 * WorldWriter w = new WorldWriter();                 // header version 2560 (new WorldWriter(v): any header)
 * int box = w.polygon(new int[] {x0, y0, x1, y1, ...}, elasticity, friction, mass);
 * int wheel = w.circle(radius, elasticity, friction, mass);
 * int car = w.body(box, x, y, angle, WorldWriter.DYNAMIC | WorldWriter.COLLIDABLE | WorldWriter.ACTIVE, mask, group);
 * w.pin(a, ax, ay, b, bx, by, lockAngle);            // PulleyJoint, anchors in each body's frame
 * w.rod(a, ax, ay, b, bx, by, length, stiffness);    // Joint: stiffness 0 a rigid rod, above 0 a spring
 * w.motor(body, targetX, targetY, maxImpulse, flags);// SpringJoint: flags 1 pump (targetX a spin), 2 local, 4 all directions
 * int t = w.timeline(loop, new int[] {type, argument, extra, duration, ...}); w.target(t, body);
 * w.link(a, b);
 * w.ground(x1, y1, x2, y2, type);                    // ContactManager segment: 0 both sides, 1 and 2 one side
 * w.groundMaterial(elasticity, friction);
 * w.settings(gravityX, gravityY, dampingX, dampingY);// damping 0 keeps the speed
 * w.emitter(body or -1, attached, x1, y1, x2, y2, new int[] {direction, spread, speed, speedSpread,
 *     emitRate, emitSpread, life, lifeSpread, count, bounce, forceScale, damping});
 * byte[] file = w.toBytes(); w.save(path); String resource = w.saveResource("name.phy");
 * </pre>
 * The blocks go out in order 1 to 8 (each tagged by its number), then the end tag -1.
 */
public final class WorldWriter {
	/**
	 * Body flag bits, combined with |: 7 sets all three.
	 */
	public static final int DYNAMIC = 1, COLLIDABLE = 2, ACTIVE = 4;

	private final int version;
	/**
	 * Indexed by block number 1 to 8; slot 0 stays empty.
	 */
	private final ByteArrayOutputStream[] blocks = new ByteArrayOutputStream[9];
	private final int[] counts = new int[9];
	private final ByteArrayOutputStream cloths = new ByteArrayOutputStream(), targets = new ByteArrayOutputStream();
	private int shapeCount, clothCount, targetCount, groundCount;
	/**
	 * Friction 1024 is 0.25 with 12 fraction bits.
	 */
	private int groundElasticity = 0, groundFriction = 1024;
	/**
	 * Default gravity is 409600 / 4096 = 100.0 on y, with no damping.
	 */
	private int[] settings = { 0, 409600, 0, 0 };

	public WorldWriter() {
		this(2560);
	}

	public WorldWriter(int version) {
		this.version = version;
		for (int i = 0; i < blocks.length; i++) {
			blocks[i] = new ByteArrayOutputStream();
		}
	}

	public int polygon(int[] xy, int elasticity, int friction, int mass) {
		writePolygon(blocks[1], xy, elasticity, friction, mass);
		counts[1]++;
		// Polygons and cloths share one numbering, but the file lists every polygon before every
		// cloth. The indices match the file only when all polygons are added before any cloth.
		return shapeCount++;
	}

	public int circle(int radius, int elasticity, int friction, int mass) {
		// A single point (radius, 0), so the point count written is 1.
		return polygon(new int[] { radius, 0 }, elasticity, friction, mass);
	}

	/** A Cloth of shapes added before it (indices into the shape list). */
	public int cloth(int[] parts) {
		b(cloths, parts.length);
		for (int i = 0; i < parts.length; i++) {
			b(cloths, parts[i]);
		}
		v(cloths, 0);
		clothCount++;
		return shapeCount++;
	}

	public int body(int shape, int x, int y, int angle, int flags, int mask, int group) {
		ByteArrayOutputStream o = blocks[2];
		v(o, shape);
		i(o, x);
		i(o, y);
		i(o, angle);
		b(o, flags);
		i(o, mask);
		i(o, group);
		v(o, 0);
		return counts[2]++;
	}

	public void pin(int a, int ax, int ay, int b, int bx, int by, boolean lockAngle) {
		ByteArrayOutputStream o = joint(0);
		b(o, a);
		i(o, ax);
		i(o, ay);
		b(o, b);
		i(o, bx);
		i(o, by);
		b(o, lockAngle ? 1 : 0);
		v(o, 0);
	}

	public void rod(int a, int ax, int ay, int b, int bx, int by, int length, int stiffness) {
		ByteArrayOutputStream o = joint(1);
		// Unlike in pin, the body indices go out here as 32-bit ints, not bytes.
		int[] f = { a, ax, ay, b, bx, by, length, stiffness };
		for (int k = 0; k < f.length; k++) {
			i(o, f[k]);
		}
		s(o, 2048);
		v(o, 0);
	}

	public void motor(int body, int targetX, int targetY, int maxImpulse, int flags) {
		ByteArrayOutputStream o = joint(3);
		b(o, body);
		i(o, targetX);
		i(o, targetY);
		i(o, maxImpulse);
		b(o, flags);
		v(o, 0);
	}

	/** Keyframes: groups of type (1 position, 2 velocity, 3 velocity times the step, 4 velocity
	 * scale, 5 angle, 6 spin), argument, extra, duration (frames). */
	public int timeline(boolean loop, int[] keys) {
		ByteArrayOutputStream o = blocks[4];
		i(o, loop ? 1 : 0);
		// Four ints per keyframe, so the count is keys.length / 4.
		i(o, keys.length / 4);
		for (int k = 0; k < keys.length; k++) {
			i(o, keys[k]);
		}
		return counts[4]++;
	}

	public void target(int timeline, int body) {
		target(timeline, body, timeline, body);
	}

	/** A target record whose second pair, the one the reader keeps, differs from the first. */
	public void target(int timeline, int body, int timeline2, int body2) {
		v(targets, timeline);
		v(targets, body);
		v(targets, timeline2);
		v(targets, body2);
		targetCount++;
	}

	public void link(int a, int b) {
		b(blocks[5], a);
		b(blocks[5], b);
		counts[5]++;
	}

	public void ground(int x1, int y1, int x2, int y2, int type) {
		ByteArrayOutputStream o = blocks[6];
		i(o, x1);
		i(o, y1);
		i(o, x2);
		i(o, y2);
		b(o, type);
		groundCount++;
	}

	public void groundMaterial(int elasticity, int friction) {
		groundElasticity = elasticity;
		groundFriction = friction;
	}

	public void settings(int gravityX, int gravityY, int dampingX, int dampingY) {
		settings = new int[] { gravityX, gravityY, dampingX, dampingY };
	}

	public void emitter(int body, boolean attached, int x1, int y1, int x2, int y2, int[] p) {
		ByteArrayOutputStream o = blocks[8];
		b(o, body);
		b(o, attached ? 1 : 0);
		int[] f = { x1, y1, x2, y2, p[0], p[1], p[2], p[3], p[4], p[5], p[6], p[7] };
		for (int k = 0; k < f.length; k++) {
			i(o, f[k]);
		}
		// The particle count is 16 bits wide; the other emitter values are 32.
		s(o, p[8]);
		i(o, p[9]);
		i(o, p[10]);
		i(o, p[11]);
		v(o, 0);
		counts[8]++;
	}

	public byte[] toBytes() {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		i(o, version);
		for (int k = 1; k <= 8; k++) {
			v(o, k);
			// Ground segments take a 16-bit count. Settings take none, because block 7 always
			// holds four values.
			if (k == 6) {
				s(o, groundCount);
			} else if (k != 7) {
				v(o, counts[k]);
			}
			o.write(blocks[k].toByteArray(), 0, blocks[k].size());
			if (k == 1) {
				v(o, clothCount);
				o.write(cloths.toByteArray(), 0, cloths.size());
			} else if (k == 4) {
				v(o, targetCount);
				o.write(targets.toByteArray(), 0, targets.size());
			} else if (k == 6) {
				// Ground material goes out as a polygon with no points and mass 4096 (1.0).
				writePolygon(o, new int[0], groundElasticity, groundFriction, 4096);
			} else if (k == 7) {
				for (int n = 0; n < 4; n++) {
					i(o, settings[n]);
				}
				v(o, 0);
			}
		}
		// -1 zigzags to 1, written as the single byte 0x01.
		v(o, -1);
		return o.toByteArray();
	}

	public void save(String path) throws IOException {
		FileOutputStream out = new FileOutputStream(path);
		out.write(toBytes());
		out.close();
	}

	/** Saves the file at the root of the tests' class path; returns its resource name. */
	public String saveResource(String name) throws Exception {
		// The class file sits in unnamed/, so two parents up is the root of the class path.
		File dir = new File(WorldWriter.class.getResource("WorldWriter.class").toURI()).getParentFile().getParentFile();
		save(new File(dir, name).getPath());
		return "/" + name;
	}

	private ByteArrayOutputStream joint(int type) {
		v(blocks[3], type);
		counts[3]++;
		return blocks[3];
	}

	private static void writePolygon(ByteArrayOutputStream o, int[] xy, int elasticity, int friction, int mass) {
		s(o, 1280);
		i(o, xy.length / 2);
		for (int k = 0; k < xy.length; k++) {
			i(o, xy[k]);
		}
		i(o, elasticity);
		i(o, friction);
		i(o, mass);
		s(o, 1792);
		v(o, 0);
	}

	private static void b(ByteArrayOutputStream o, int x) {
		// Only the low 8 bits go out: a body of -1 becomes 255, and indices above 255 wrap.
		o.write(x);
	}

	private static void s(ByteArrayOutputStream o, int x) {
		// Big-endian 16 bits; write keeps only the low byte of each argument.
		o.write(x >> 8);
		o.write(x);
	}

	private static void i(ByteArrayOutputStream o, int x) {
		// Big-endian 32 bits: the high half, then the low half.
		s(o, x >> 16);
		s(o, x);
	}

	private static void v(ByteArrayOutputStream o, int x) {
		// Zigzag maps 0, -1, 1, -2 to 0, 1, 2, 3, so small negative numbers stay short.
		int z = (x << 1) ^ (x >> 31);
		// Seven bits per byte, low bits first, with the high bit set while more bytes follow. For
		// 300, z = 600, giving the bytes 0xD8 0x04.
		while ((z & ~0x7F) != 0) {
			o.write((z & 0x7F) | 0x80);
			z >>>= 7;
		}
		o.write(z);
	}
}
