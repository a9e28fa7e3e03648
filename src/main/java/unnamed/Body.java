package unnamed;

import java.util.Vector;

/**
 * A rigid body: a Polygon (or Cloth) placed at a position and turned by an angle about that
 * position, which is the shape's origin. Positions and velocities have 12 fraction bits, the angle
 * and the angular velocity 24. A point at arm r (world orientation) moves with
 * velocity - angularVelocity * perp(r), perp(r) = (-r.y, r.x), so a step changes the angle by
 * -angularVelocity * dt. Bodies that are not dynamic take no impulses and no gravity, but still
 * move by a velocity set on them (a Timeline can drive them).
 * <p>
 * File record (after the shapes): varint index of the shape in the list of shapes and cloths;
 * vec2 position; int angle (24 bits); byte flags (1 dynamic, 2 collidable, 4 active); int
 * collisionMask; int collisionGroup; for versions above 1792 one optional record, skipped.
 */
public final class Body {
	public Vec2 position = new Vec2(), velocity = new Vec2();
	public int angle, angularVelocity;
	public Polygon shape;
	public int id;
	/** World bounding box, swept over the motion of the coming step. */
	public int minX, minY, maxX, maxY;
	public boolean dynamic, awake = true, active = true, collidable = true;
	public int collisionMask, collisionGroup;

	/** The shape's vertices in world coordinates, as of the last integrate. */
	Vec2[] vertices;
	/** How far a point of the body may travel in the coming step; contacts look that far ahead. */
	int sweep;
	/** The contacts of this step. */
	Contact[] contacts = new Contact[4];
	int contactCount;
	private Matrix2 rotation = new Matrix2();

	/** Places shape at (x, y), given in whole units. */
	public Body(int x, int y, Polygon shape, boolean dynamic) {
		// Whole units get 12 fraction bits: (3, 5) becomes (12288, 20480).
		this.position.set(x << 12, y << 12);
		this.shape = shape;
		this.dynamic = dynamic;
		// A shape without vertices gets none here, and integrate then shrinks the bounds to the
		// position.
		int n = shape.vertices == null ? 0 : shape.vertices.length;
		this.vertices = new Vec2[n];
		for (int i = 0; i < n; i++) {
			this.vertices[i] = new Vec2();
		}
		// Vertices and bounds match the pose before the first step.
		integrate(0);
	}

	public static Body read(BitReader r, Vector shapes, Extension extension) {
		Polygon shape = (Polygon) shapes.elementAt(r.readVarInt());
		Vec2 p = r.readVec2();
		int angle = r.readInt();
		int flags = r.readByte();
		// The body is built at the origin and then moved. Example: flags 5 give a body that is
		// dynamic and active but not collidable.
		Body b = new Body(0, 0, shape, (flags & 1) != 0);
		b.position.copyFrom(p);
		b.angle = angle;
		b.collidable = (flags & 2) != 0;
		b.active = (flags & 4) != 0;
		b.collisionMask = r.readInt();
		b.collisionGroup = r.readInt();
		// Newer files carry one more record here. Skipping it keeps the reader aligned with the
		// next body.
		if (r.getVersion() > 1792) {
			r.skipBlock();
		}
		// Runs again because the constructor's integrate saw the origin, not the pose read from
		// the file.
		b.integrate(0);
		return b;
	}

	/** A copy with the same shape, pose, motion and settings; its id is set when a Model adds it. */
	public final Body copy() {
		// The id and the contacts are not copied.
		Body b = new Body(0, 0, this.shape, this.dynamic);
		b.position.copyFrom(this.position);
		b.velocity.copyFrom(this.velocity);
		b.angle = this.angle;
		b.angularVelocity = this.angularVelocity;
		b.awake = this.awake;
		b.active = this.active;
		b.collidable = this.collidable;
		b.collisionMask = this.collisionMask;
		b.collisionGroup = this.collisionGroup;
		b.integrate(0);
		return b;
	}

	/** Called when a Model takes the body: a fresh contact list and the pose for a step of dt. */
	public final void attach(int dt) {
		clearContacts();
		integrate(dt);
	}

	/**
	 * Brings the rotation and the world vertices to the current pose, and the bounds to the
	 * region the body sweeps while moving for dt (0: the current pose only).
	 */
	public final void integrate(int dt) {
		this.angle = MathUtil.normalizeAngle(this.angle);
		this.rotation.setAngle(this.angle);
		if (this.vertices.length == 0) {
			this.minX = this.maxX = this.position.x;
			this.minY = this.maxY = this.position.y;
		} else {
			this.shape.transform(this.position, this.rotation, this.vertices);
			// The bounds start inverted, so the first vertex sets them.
			this.minX = this.minY = Integer.MAX_VALUE;
			this.maxX = this.maxY = Integer.MIN_VALUE;
			// Each part of a Cloth widens the bounds on its own, so one-vertex parts count as
			// circles.
			if (this.shape instanceof Cloth) {
				Cloth cloth = (Cloth) this.shape;
				for (int i = 0; i < cloth.parts.length; i++) {
					include(cloth.partOffsets[i], cloth.partOffsets[i + 1], cloth.parts[i].radius);
				}
			} else {
				include(0, this.vertices.length, this.shape.radius);
			}
		}
		// Example: velocity 8192 (2.0) over dt 2048 (0.5) gives dx 4096 (1.0). The long product
		// keeps the multiply from overflowing.
		int dx = (int) ((long) this.velocity.x * dt >> 12);
		int dy = (int) ((long) this.velocity.y * dt >> 12);
		// Arc speed at the shape's radius times dt. Radius 4096, angularVelocity 1 << 24 and dt
		// 4096 give turn 4096.
		int turn = (int) (((long) this.shape.radius * Math.abs(this.angularVelocity) >> 24) * dt >> 12);
		this.sweep = Math.abs(dx) + Math.abs(dy) + turn;
		// Motion widens only the side it heads to, while turning widens every side.
		this.minX += Math.min(dx, 0) - turn;
		this.maxX += Math.max(dx, 0) + turn;
		this.minY += Math.min(dy, 0) - turn;
		this.maxY += Math.max(dy, 0) + turn;
	}

	/** Widens the bounds by vertices [from, to); a single vertex is a circle about the position. */
	private void include(int from, int to, int radius) {
		if (to - from == 1) {
			this.minX = Math.min(this.minX, this.position.x - radius);
			this.maxX = Math.max(this.maxX, this.position.x + radius);
			this.minY = Math.min(this.minY, this.position.y - radius);
			this.maxY = Math.max(this.maxY, this.position.y + radius);
			return;
		}
		for (int i = from; i < to; i++) {
			Vec2 v = this.vertices[i];
			this.minX = Math.min(this.minX, v.x);
			this.maxX = Math.max(this.maxX, v.x);
			this.minY = Math.min(this.minY, v.y);
			this.maxY = Math.max(this.maxY, v.y);
		}
	}

	/** Adds the acceleration g (12 bits) for a step of dt; bodies that are not dynamic stay still. */
	public final void applyGravity(Vec2 g, int dt) {
		if (this.dynamic) {
			this.velocity.x += (int) ((long) g.x * dt >> 12);
			this.velocity.y += (int) ((long) g.y * dt >> 12);
		}
	}

	/** Moves the body by its velocity and spin over dt. */
	public final void advance(int dt) {
		this.position.x += (int) ((long) this.velocity.x * dt >> 12);
		this.position.y += (int) ((long) this.velocity.y * dt >> 12);
		// Subtracted, following the rule that a step changes the angle by -angularVelocity * dt.
		this.angle = MathUtil.normalizeAngle(this.angle - (int) ((long) this.angularVelocity * dt >> 12));
	}

	/** Damping: velocity times lin / 4096, spin times ang / 4096. */
	public final void applyDamping(int lin, int ang) {
		this.velocity.scale(lin);
		this.angularVelocity = (int) ((long) this.angularVelocity * ang >> 12);
	}

	/** Brings vertices and bounds to the pose the step ended in. */
	public final void settle(int dt) {
		// With dt 0 the bounds cover only the present pose and sweep becomes 0.
		integrate(0);
	}

	public final void clearContacts() {
		for (int i = 0; i < this.contactCount; i++) {
			// Slots are cleared so the array keeps no contact of an earlier step.
			this.contacts[i] = null;
		}
		this.contactCount = 0;
	}

	public final void addContact(Contact contact) {
		if (this.contactCount == this.contacts.length) {
			// The array starts at 4 and doubles: 4, 8, 16.
			Contact[] grown = new Contact[this.contactCount * 2];
			System.arraycopy(this.contacts, 0, grown, 0, this.contactCount);
			this.contacts = grown;
		}
		this.contacts[this.contactCount++] = contact;
	}

	/** out = the world position of the point local (body coordinates). */
	public final void getWorldPoint(Vec2 local, Vec2 out) {
		this.rotation.transformInto(local, out);
		out.add(this.position);
	}

	/** The rotation of the angle as of the last integrate. */
	public final Matrix2 getRotation() {
		return this.rotation;
	}

	/** 24 bits; 0 for a body that is not dynamic. */
	public final long getInverseMass() {
		return this.dynamic ? this.shape.invMass : 0;
	}

	/** 24 bits; 0 for a body that is not dynamic. */
	public final long getInverseInertia() {
		return this.dynamic ? this.shape.invInertia : 0;
	}

	public final void applyImpulse(Vec2 p) {
		long m = getInverseMass();
		// The impulse (12 bits) times the inverse mass (24 bits), shifted by 24, leaves 12 bits.
		this.velocity.x += (int) (p.x * m >> 24);
		this.velocity.y += (int) (p.y * m >> 24);
	}

	/** Impulse p at arm r (world orientation, from the position). */
	public final void applyImpulse(Vec2 p, Vec2 r) {
		applyImpulse(p);
		// r x p, shifted back to 12 bits, is the angular impulse.
		applyAngularImpulse((int) (((long) r.x * p.y - (long) r.y * p.x) >> 12));
	}

	public final void applyAngularImpulse(int i) {
		// Minus, because the angle moves by -angularVelocity, so an impulse i raises the angle.
		this.angularVelocity -= (int) (i * getInverseInertia() >> 12);
	}

	/** Velocity times f / 4096. */
	public final void scaleVelocity(int f) {
		this.velocity.scale(f);
	}

	/**
	 * Moves the body as an impulse p at arm r would if it acted for a whole unit of time: the
	 * position solver's correction.
	 */
	final void applyDisplacement(Vec2 p, Vec2 r) {
		long m = getInverseMass();
		this.position.x += (int) (p.x * m >> 24);
		this.position.y += (int) (p.y * m >> 24);
		long turn = ((long) r.x * p.y - (long) r.y * p.x) >> 12;
		// Plus, matching a whole unit of time of the spin applyAngularImpulse would give.
		this.angle = MathUtil.normalizeAngle(this.angle + (int) (turn * getInverseInertia() >> 12));
		// The rotation follows the new angle at once; the vertices wait for the next integrate.
		this.rotation.setAngle(this.angle);
	}
}
