package unnamed;

/**
 * Fixed-point helpers of the engine. Lengths have 12 fraction bits; angles have 24 fraction bits
 * of a radian (a full turn is FULL_TURN).
 */
public final class MathUtil {
	/** 2 pi with 24 fraction bits. */
	public static final int FULL_TURN = 105414357;

	/** Entry i is sin(i / 256 rad) * 32767, for i = 0 .. 1610 (a little over a full turn). */
	public static final short[] table = new short[1611];

	static {
		// Built by rotating (cos, sin) by 1/256 rad per entry with 30 fraction bits; the drift over
		// the table stays far below the 15 bits kept.
		long c = 1L << 30, s = 0;
		final long stepCos = 1073733632L, stepSin = 4194293L; // cos, sin of 1/256 rad, 30 bits
		for (int i = 0; i < table.length; i++) {
			// Adding half before the shift rounds to nearest; s = 1 << 30 (sin 1) gives 32767.
			table[i] = (short) ((s * 32767 + (1L << 29)) >> 30);
			long nc = (c * stepCos - s * stepSin + (1L << 29)) >> 30;
			s = (s * stepCos + c * stepSin + (1L << 29)) >> 30;
			c = nc;
		}
	}

	private MathUtil() {
	}

	/** Product of two 12-bit fixed-point values. */
	public static int mul(int a, int b) {
		// The product is taken in long so it cannot overflow before the shift: mul(8192, 8192) =
		// 16384, that is 2.0 * 2.0 = 4.0.
		return (int) ((long) a * b >> 12);
	}

	/** A 12-bit angle in radians as a 24-bit angle in [0, 2 pi). */
	public static int toAngle(int a) {
		// The remainder is taken while still long, so the shifted value fits an int again.
		return normalizeAngle((int) (((long) a << 12) % FULL_TURN));
	}

	/** The angle wrapped into [0, 2 pi). */
	public static int normalizeAngle(int a) {
		a %= FULL_TURN;
		// Java's % keeps the sign of a, so negative angles need FULL_TURN added.
		return a < 0 ? a + FULL_TURN : a;
	}

	/**
	 * The signed shortest turn from a to b (b - a wrapped into [-pi, pi)).
	 */
	public static int angleDifference(int a, int b) {
		int d = normalizeAngle(b - a);
		// Exactly half a turn comes back as -pi.
		return d >= (FULL_TURN >> 1) ? d - FULL_TURN : d;
	}

	/** Integer square root of a non-negative value (floor). */
	public static long sqrt(long v) {
		if (v <= 0) {
			return 0;
		}
		long r = 0, bit = 1L << 62;
		// Starts from the largest power of four not above v.
		while (bit > v) {
			bit >>= 2;
		}
		while (bit != 0) {
			if (v >= r + bit) {
				v -= r + bit;
				r = (r >> 1) + bit;
			} else {
				r >>= 1;
			}
			bit >>= 2;
		}
		return r;
	}
}
