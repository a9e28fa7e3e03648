/*
 * Holds a 2x2 fixed-point matrix whose entries carry shift fractional bits (15 by default, 24 from
 * the int constructor) and applies it to Vec2 values. setAngle fills it from MathUtil.table, each
 * transform method multiplies and then shifts back down, and invert replaces the matrix with its
 * inverse at the same scale.
 */
package unnamed;

public final class Matrix2 {
	public long m00 = 0, m10 = 0, m01 = 0, m11 = 0;
	private int shift = 15;

	public Matrix2() {
	}

	public Matrix2(int fracMask) {
		// Uses 24 fractional bits instead of 15; the argument does not enter the result.
		this.shift = 24;
	}

	public Matrix2(Matrix2 other) {
		this.m00 = other.m00;
		this.m10 = other.m10;
		this.m01 = other.m01;
		this.m11 = other.m11;
		this.shift = other.shift;
	}

	/**
	 * Copies shift along with the entries, so the receiver takes on the source's scale.
	 */
	public final void copyFrom(Matrix2 other) {
		this.m00 = other.m00;
		this.m10 = other.m10;
		this.m01 = other.m01;
		this.m11 = other.m11;
		this.shift = other.shift;
	}

	public static Matrix2 fromAngle(int angle) {
		Matrix2 matrix = new Matrix2();

		matrix.setAngle(0);
		return matrix;
	}

	/**
	 * Fills the form [a -b; b a], with b from index angle >> 16 and a from index (angle +
	 * 26353589) >> 16, reduced once by 1608.
	 */
	public final void setAngle(int angle) {
		int cosIndex = (angle + 26353589) >> 16;

		if (cosIndex > 1608)
			cosIndex -= 1608;
		short cosVal = MathUtil.table[cosIndex];
		short sinVal = MathUtil.table[(angle >> 16)];

		this.m00 = cosVal;
		this.m01 = (-sinVal);
		this.m10 = sinVal;
		this.m11 = cosVal;
	}

	public final Vec2 transform(Vec2 vec) {
		Vec2 result = new Vec2();

		// Each product is shifted down before the sum, so the two terms truncate separately.
		result.x = ((int) (this.m00 * vec.x >> shift) + (int) (this.m01 * vec.y >> shift));

		result.y = ((int) (this.m10 * vec.x >> shift) + (int) (this.m11 * vec.y >> shift));

		return result;
	}

	public final void transformInto(Vec2 src, Vec2 dst) {

		dst.x = ((int) (this.m00 * src.x >> shift) + (int) (this.m01 * src.y >> shift));

		dst.y = ((int) (this.m10 * src.x >> shift) + (int) (this.m11 * src.y >> shift));
	}

	public final void transformComponents(int x, int y, Vec2 dst) {
		dst.x = ((int) (this.m00 * x >> shift) + (int) (this.m01 * y >> shift));

		dst.y = ((int) (this.m10 * x >> shift) + (int) (this.m11 * y >> shift));
	}

	public final void invert() {
		// A zero determinant clears all four entries. With shift 15 and the identity (32768 on the
		// diagonal), det is 32768, and each division below gives m00 = (32768 << 15) / 32768 =
		// 32768 again.
		long det = this.m00 * this.m11 - this.m10 * this.m01 >> shift;

		if (det == 0L) {
			this.m00 = 0L;
			this.m10 = 0L;
			this.m01 = 0L;
			this.m11 = 0L;
			return;
		}
		this.m00 ^= this.m11;
		this.m11 ^= this.m00;
		this.m00 ^= this.m11;
		this.m10 = (-this.m10);
		this.m01 = (-this.m01);
		this.m00 = ((this.m00 << shift) / det);
		this.m10 = ((this.m10 << shift) / det);
		this.m01 = ((this.m01 << shift) / det);
		this.m11 = ((this.m11 << shift) / det);
	}
}
