package unnamed;

/**
 * A 2D vector in fixed point: 12 fraction bits (4096 = 1.0).
 */
public final class Vec2 {
	public int x, y;

	public Vec2() {
	}

	public Vec2(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public Vec2(Vec2 other) {
		this.x = other.x;
		this.y = other.y;
	}

	public final void set(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public final void copyFrom(Vec2 other) {
		this.x = other.x;
		this.y = other.y;
	}

	public final void add(Vec2 other) {
		this.x += other.x;
		this.y += other.y;
	}

	public final void subtract(Vec2 other) {
		this.x -= other.x;
		this.y -= other.y;
	}

	/** Sets this vector to a - b. */
	public final void setDifference(Vec2 a, Vec2 b) {
		this.x = a.x - b.x;
		this.y = a.y - b.y;
	}

	/** Plain integer multiply. */
	public final void multiply(int f) {
		this.x *= f;
		this.y *= f;
	}

	/** Fixed-point multiply: f is 12-bit (4096 keeps the vector). */
	public final void scale(long f) {
		// f is long, so x * f is worked out in long and does not overflow before the shift.
		this.x = (int) (this.x * f >> 12);
		this.y = (int) (this.y * f >> 12);
	}

	/** Adds v scaled by the 12-bit factor f. */
	public final void addScaled(Vec2 v, long f) {
		this.x += (int) (v.x * f >> 12);
		this.y += (int) (v.y * f >> 12);
	}

	/** Sets this vector to (x, y) scaled by the 12-bit factor f. */
	public final void setScaled(int x, int y, long f) {
		this.x = (int) (x * f >> 12);
		this.y = (int) (y * f >> 12);
	}

	/** The length, 12 fraction bits. */
	public final int length() {
		// The square sum has 24 fraction bits, so its root has 12: (12288, 16384), that is (3, 4),
		// gives 20480, that is 5.
		return (int) MathUtil.sqrt((long) this.x * this.x + (long) this.y * this.y);
	}

	/** The squared length in whole units (pixels squared). */
	public final int lengthSquared() {
		// Shifting by 24 drops both fraction parts: (12288, 16384) gives 25.
		return (int) (((long) this.x * this.x + (long) this.y * this.y) >> 24);
	}

	/** Makes this a unit vector (length 4096); a zero vector stays zero. */
	public final void normalize() {
		setLength(length());
	}

	/** Divides this vector by len, a length already measured, giving a unit vector. */
	public final void setLength(int len) {
		if (len != 0) {
			// Truncates: (12288, 16384) with len 20480 gives (2457, 3276).
			this.x = (int) (((long) this.x << 12) / len);
			this.y = (int) (((long) this.y << 12) / len);
		}
	}

	public final void clampMax(int max) {
		// Clamps each component on its own, not the length.
		this.x = Math.min(this.x, max);
		this.y = Math.min(this.y, max);
	}

	public final void clampMin(int min) {
		this.x = Math.max(this.x, min);
		this.y = Math.max(this.y, min);
	}

	public final int getY() {
		return this.y;
	}
}
