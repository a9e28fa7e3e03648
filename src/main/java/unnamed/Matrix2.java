package unnamed;

public final class Matrix2 {
	public long m00 = 0, m10 = 0, m01 = 0, m11 = 0;
	private int shift = 15;

	public Matrix2() {
	}

	/**
	 * The argument is ignored, and this constructor only selects a 24-bit fixed-point shift
	 * instead of the default 15.
	 */
	public Matrix2(int fracMask) {
		this.shift = 24;
	}

	public Matrix2(Matrix2 other) {
		this.m00 = other.m00;
		this.m10 = other.m10;
		this.m01 = other.m01;
		this.m11 = other.m11;
		this.shift = other.shift;
	}

	public final void copyFrom(Matrix2 other) {
		this.m00 = other.m00;
		this.m10 = other.m10;
		this.m01 = other.m01;
		this.m11 = other.m11;
		this.shift = other.shift;
	}

	/**
	 * The argument is ignored, and the result is always built from angle 0.
	 */
	public static Matrix2 fromAngle(int vecA) {
		Matrix2 vert = new Matrix2();

		vert.setAngle(0);
		return vert;
	}

	/**
	 * The cosine is read from a quarter-turn-shifted index into the same table as the sine,
	 * wrapped at 1608 entries. The top bits of the angle select the entry.
	 */
	public final void setAngle(int cpA) {
		int idxA = (cpA + 26353589) >> 16;

		if (idxA > 1608)
			idxA -= 1608;
		short cosVal = MathUtil.table[idxA];
		short sinVal = MathUtil.table[(cpA >> 16)];

		this.m00 = cosVal;
		this.m01 = (-sinVal);
		this.m10 = sinVal;
		this.m11 = cosVal;
	}

	public final Vec2 transform(Vec2 vec) {
		Vec2 vecA = new Vec2();
		int ft = this.shift;

		// Each product is shifted back to fixed point before adding, which avoids overflowing the
		// sum.
		vecA.x = ((int) (this.m00 * vec.x >> ft) + (int) (this.m01 * vec.y >> ft));

		vecA.y = ((int) (this.m10 * vec.x >> ft) + (int) (this.m11 * vec.y >> ft));

		return vecA;
	}

	public final void transformInto(Vec2 src, Vec2 dst) {
		int ft = this.shift;

		dst.x = ((int) (this.m00 * src.x >> ft) + (int) (this.m01 * src.y >> ft));

		dst.y = ((int) (this.m10 * src.x >> ft) + (int) (this.m11 * src.y >> ft));
	}

	public final void transformComponents(int cA, int dZ, Vec2 vecA) {
		int ft = this.shift;

		vecA.x = ((int) (this.m00 * cA >> ft) + (int) (this.m01 * dZ >> ft));

		vecA.y = ((int) (this.m10 * cA >> ft) + (int) (this.m11 * dZ >> ft));
	}

	public final void invert() {
		int ft = this.shift;
		// The determinant is shifted back once so that dividing the shifted adjugate yields a
		// fixed-point result. A singular matrix becomes all zeros.
		long det = this.m00 * this.m11 - this.m10 * this.m01 >> ft;

		if (det == 0L) {
			this.m00 = 0L;
			this.m10 = 0L;
			this.m01 = 0L;
			this.m11 = 0L;
			return;
		}
		// XOR swap of m00 and m11 to form the adjugate.
		this.m00 ^= this.m11;
		this.m11 ^= this.m00;
		this.m00 ^= this.m11;
		this.m10 = (-this.m10);
		this.m01 = (-this.m01);
		this.m00 = ((this.m00 << ft) / det);
		this.m10 = ((this.m10 << ft) / det);
		this.m01 = ((this.m01 << ft) / det);
		this.m11 = ((this.m11 << ft) / det);
	}
}
