package unnamed;

/**
 * Where two bodies (or a body and a ground segment) touch, or will touch within the step: a
 * normal from bodyA to bodyB and up to two points. The velocity solver keeps the bodies from
 * closing along the normal (letting a gap close within the step), bounces them by the elasticity
 * and limits the sliding by the friction; the position solver then pushes out the overlap that is
 * left. Friction and elasticity are the shapes' own (12 bits); the pair takes the geometric
 * mean of the frictions and the larger elasticity.
 */
public final class Contact {
	/** Overlap left in place, so that resting bodies keep touching (12 bits). */
	static final int SLOP = 512;
	/**
	 * 12-bit values: a correction of at most 4.0 per pass, 2048 / 4096 = half the excess per pass,
	 * and a bounce only above an approach of 16.0.
	 */
	private static final int MAX_CORRECTION = 16384, CORRECTION = 2048, BOUNCE_SPEED = 65536;

	public Body bodyA, bodyB;
	/** Part index of a Cloth (0 otherwise), or the ground segment's index on the ground's side. */
	public int indexA, indexB;
	public boolean alive = true, touching;
	/** The ground the contact belongs to, null between two bodies. */
	ContactManager manager;

	private final Vec2 normal = new Vec2();
	private int count;
	/** Per point: arms from each body's position, separation, all as found by the factory. */
	private final Vec2[] armA = { new Vec2(), new Vec2() }, armB = { new Vec2(), new Vec2() };
	private final int[] separation = new int[2];
	/** The poses the points were found at. */
	private final Vec2 startA = new Vec2(), startB = new Vec2();
	private int angleA, angleB;

	private int friction, elasticity;
	private final long[] normalMass = new long[2], tangentMass = new long[2];
	private final int[] normalImpulse = new int[2], tangentImpulse = new int[2];
	private final int[] approach = new int[2], target = new int[2];

	private static final Vec2 impulse = new Vec2(), back = new Vec2();

	final void set(Body a, int indexA, Body b, int indexB, ContactManager manager) {
		this.bodyA = a;
		this.indexA = indexA;
		this.bodyB = b;
		this.indexB = indexB;
		this.manager = manager;
		this.alive = true;
		this.touching = false;
		this.count = 0;
	}

	/**
	 * Takes the points found: normal n (unit, A to B), count points (px, py) with their
	 * separations. The impulses of the last step are kept for a contact found again with as many
	 * points.
	 */
	final void setPoints(Vec2 n, int count, int[] px, int[] py, int[] sep) {
		// With another point count the old points no longer match, so their impulses are dropped.
		if (count != this.count) {
			for (int i = 0; i < 2; i++) {
				this.normalImpulse[i] = this.tangentImpulse[i] = 0;
			}
		}
		this.normal.copyFrom(n);
		this.count = count;
		for (int i = 0; i < count; i++) {
			// Arms and separations hold for the poses saved below. currentSeparation moves them
			// from there.
			this.armA[i].set(px[i] - this.bodyA.position.x, py[i] - this.bodyA.position.y);
			this.armB[i].set(px[i] - this.bodyB.position.x, py[i] - this.bodyB.position.y);
			this.separation[i] = sep[i];
		}
		this.startA.copyFrom(this.bodyA.position);
		this.startB.copyFrom(this.bodyB.position);
		this.angleA = this.bodyA.angle;
		this.angleB = this.bodyB.angle;
	}

	/** Prepares the contacts between two bodies. */
	public static void prepareAll(Contact[] contacts, int n) {
		for (int i = 0; i < n; i++) {
			if (contacts[i].manager == null) {
				contacts[i].prepare();
			}
		}
	}

	/** Prepares the contacts with the ground of manager. */
	public static void prepareAll(Contact[] contacts, int n, ContactManager manager) {
		for (int i = 0; i < n; i++) {
			if (contacts[i].manager == manager) {
				contacts[i].prepare();
			}
		}
	}

	private static Polygon material(Body body, int index) {
		return body.shape instanceof Cloth ? ((Cloth) body.shape).parts[index] : body.shape;
	}

	private void prepare() {
		// Against the ground, bodyA is the ground's body and indexA a segment index, so its whole
		// shape gives the material.
		Polygon a = this.manager == null ? material(this.bodyA, this.indexA) : this.bodyA.shape;
		Polygon b = material(this.bodyB, this.indexB);
		// Negative frictions count as 0. Example: 1024 and 4096 give sqrt(4194304) = 2048.
		this.friction = (int) MathUtil.sqrt((long) Math.max(a.friction, 0) * Math.max(b.friction, 0));
		this.elasticity = Math.max(a.elasticity, b.elasticity);
		long massSum = this.bodyA.getInverseMass() + this.bodyB.getInverseMass();
		long invIA = this.bodyA.getInverseInertia(), invIB = this.bodyB.getInverseInertia();
		int tx = -this.normal.y, ty = this.normal.x;
		for (int i = 0; i < this.count; i++) {
			long rnA = cross(this.armA[i], this.normal.x, this.normal.y);
			long rnB = cross(this.armB[i], this.normal.x, this.normal.y);
			// Inverse effective mass along the normal (24 bits). It is the divisor that turns a
			// speed error into an impulse.
			this.normalMass[i] = massSum + (invIA * (rnA * rnA >> 12) >> 12) + (invIB * (rnB * rnB >> 12) >> 12);
			long rtA = cross(this.armA[i], tx, ty), rtB = cross(this.armB[i], tx, ty);
			this.tangentMass[i] = massSum + (invIA * (rtA * rtA >> 12) >> 12) + (invIB * (rtB * rtB >> 12) >> 12);
			// The approach speed is taken before warm starting, so the bounce uses the speed of
			// the hit.
			this.approach[i] = relativeVelocity(i, this.normal.x, this.normal.y);
		}
	}

	/** r x (x, y), 12 bits. */
	private static long cross(Vec2 r, int x, int y) {
		return ((long) r.x * y - (long) r.y * x) >> 12;
	}

	/** The velocity of B's point i relative to A's, along (x, y). */
	private int relativeVelocity(int i, int x, int y) {
		Body a = this.bodyA, b = this.bodyB;
		Vec2 ra = this.armA[i], rb = this.armB[i];
		// The point's velocity is v - angularVelocity * perp(r), perp(r) = (-r.y, r.x). The 24-bit
		// spin times the 12-bit arm, shifted by 24, gives 12 bits.
		long dx = b.velocity.x + ((long) b.angularVelocity * rb.y >> 24) - a.velocity.x
				- ((long) a.angularVelocity * ra.y >> 24);
		long dy = b.velocity.y - ((long) b.angularVelocity * rb.x >> 24) - a.velocity.y
				+ ((long) a.angularVelocity * ra.x >> 24);
		return (int) (dx * x + dy * y >> 12);
	}

	/**
	 * Sets the normal speed each point must reach (invDt = 1 / dt, 12 bits): a gap may close
	 * within the step, a hit bounces by the elasticity. Then applies the impulses kept from the
	 * last step.
	 */
	public final void warmStart(long invDt) {
		for (int i = 0; i < this.count; i++) {
			// A gap may close in the step. Separation 2048 with invDt 8192 gives a target of
			// -4096. An overlap gets target 0, and the position solver handles it.
			int closing = this.separation[i] > 0 ? (int) (-this.separation[i] * invDt >> 12) : 0;
			// Only a hit faster than BOUNCE_SPEED bounces; slower hits come to rest.
			int bounce = this.approach[i] < -BOUNCE_SPEED
					? (int) ((long) -this.approach[i] * this.elasticity >> 12) : 0;
			// The bounce applies only when the body approaches faster than the gap alone allows.
			this.target[i] = bounce > 0 && this.approach[i] < closing ? bounce : closing;
			apply(i, this.normalImpulse[i], this.tangentImpulse[i]);
		}
	}

	/** Applies normal impulse jn and tangent impulse jt at point i: to B, and the opposite to A. */
	private void apply(int i, int jn, int jt) {
		impulse.set((int) (((long) this.normal.x * jn - (long) this.normal.y * jt) >> 12),
				(int) (((long) this.normal.y * jn + (long) this.normal.x * jt) >> 12));
		this.bodyB.applyImpulse(impulse, this.armB[i]);
		back.set(-impulse.x, -impulse.y);
		this.bodyA.applyImpulse(back, this.armA[i]);
	}

	/** One pass of the velocity solver: friction (limited by the normal impulse), then normal. */
	public final void solveIteration() {
		for (int i = 0; i < this.count; i++) {
			// normalMass 0 happens when neither body is dynamic; the point is skipped so nothing
			// divides by it.
			if (this.normalMass[i] <= 0) {
				continue;
			}
			// The limit uses the normal impulse so far, so friction never exceeds friction times
			// normal push.
			int limit = (int) ((long) this.friction * this.normalImpulse[i] >> 12);
			int vt = relativeVelocity(i, -this.normal.y, this.normal.x);
			int old = this.tangentImpulse[i];
			// The running total is clamped and only its change is applied.
			int jt = (int) Math.max(-limit, Math.min(limit, old - ((long) vt << 24) / this.tangentMass[i]));
			this.tangentImpulse[i] = jt;
			apply(i, 0, jt - old);

			int vn = relativeVelocity(i, this.normal.x, this.normal.y);
			old = this.normalImpulse[i];
			// The total stays at 0 or above, so the contact pushes and never pulls.
			int jn = (int) Math.max(0, old - ((long) (vn - this.target[i]) << 24) / this.normalMass[i]);
			this.normalImpulse[i] = jn;
			apply(i, jn - old, 0);
		}
	}

	/** The separation of point i in the bodies' present poses. */
	private int currentSeparation(int i) {
		// The turn since the points were found. It moves each arm's point sideways, first order
		// only.
		long turnA = MathUtil.angleDifference(this.angleA, this.bodyA.angle);
		long turnB = MathUtil.angleDifference(this.angleB, this.bodyB.angle);
		Vec2 ra = this.armA[i], rb = this.armB[i];
		long dx = this.bodyB.position.x - this.startB.x - (turnB * rb.y >> 24)
				- (this.bodyA.position.x - this.startA.x - (turnA * ra.y >> 24));
		long dy = this.bodyB.position.y - this.startB.y + (turnB * rb.x >> 24)
				- (this.bodyA.position.y - this.startA.y + (turnA * ra.x >> 24));
		// Separation changes by the relative motion of the two points along the normal.
		return this.separation[i] + (int) (dx * this.normal.x + dy * this.normal.y >> 12);
	}

	/** After the bodies moved: whether they touch now. */
	public final void updatePosition(int dt, long invDt) {
		this.touching = false;
		for (int i = 0; i < this.count; i++) {
			// Any one point at or under zero counts as touching.
			if (currentSeparation(i) <= 0) {
				this.touching = true;
			}
		}
	}

	/**
	 * One pass of the position solver: moves the bodies to take out part of the overlap beyond
	 * SLOP. Returns the largest such overlap found before the move (12 bits; 0 when none).
	 */
	public final long maxError() {
		long worst = 0;
		for (int i = 0; i < this.count; i++) {
			// c is negative only when the overlap passes SLOP; up to 512 is left in place.
			int c = currentSeparation(i) + SLOP;
			if (c >= 0 || this.normalMass[i] <= 0) {
				continue;
			}
			worst = Math.max(worst, -c);
			// Half the excess, at most 4.0. c = -3000 gives 1500, and c = -40000 gives 16384.
			long push = -Math.max(-MAX_CORRECTION, (long) c * CORRECTION >> 12);
			// Dividing by the effective mass shares the move between the bodies by mass.
			int j = (int) ((push << 24) / this.normalMass[i]);
			impulse.set((int) ((long) this.normal.x * j >> 12), (int) ((long) this.normal.y * j >> 12));
			this.bodyB.applyDisplacement(impulse, this.armB[i]);
			impulse.set(-impulse.x, -impulse.y);
			this.bodyA.applyDisplacement(impulse, this.armA[i]);
		}
		// worst is measured before the moves, so it is the error this pass began with.
		return worst;
	}
}
