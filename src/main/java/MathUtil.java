/** Fixed-point arithmetic and trigonometry helpers. */
public abstract class MathUtil {

	/**
	 * Set to 15 by the static initializer below; setPrecision changes it along with every derived
	 * constant.
	 */
	public static int shift = 0;// fractional bits
	private static int mask = 0;

	public static int one;
	public static int two;
	/**
	 * With shift 15, one is 32768 and two is 65536; sin treats 2*halfCycle as a full turn, and
	 * atan2 returns halfCycle for the negative x axis.
	 */
	public static int halfCycle;

	/** Polynomial coefficients for the sin and asin approximations, and ln 2. */
	private static int coefA, coefB, coefC, coefD, coefE, coefF, coefG;

	private final static int[] tableA = { 0xaaaa, 0x6666, 0x4924, 0x38e3, 0x2e8c, 0x2734, 0x25e2 };
	private static int[] scaledTableA = new int[tableA.length];
	private final static int[] tableB = { 0x2aaa, -0xb6, 4 };
	private static int[] scaledTableB = new int[tableB.length];

	static {
		setPrecision(15);
	}

	public static final int toFixed(int v) {
		if (v < 0)
			return (-((-v) << MathUtil.shift));
		else
			return v << MathUtil.shift;
	}

	/**
	 * Negates around the shift so negative values round toward zero: fromFixed(-1) is 0, whereas
	 * -1 >> 15 would be -1.
	 */
	public static final int fromFixed(int v) {
		if (v < 0)
			return (-((-v) >> MathUtil.shift));
		else
			return v >> MathUtil.shift;
	}

	/**
	 * Values outside 0..15 are ignored. Each constant is written at 16 fractional bits and shifted
	 * right by 16 - shift to match the current precision.
	 */
	public static final void setPrecision(int numBits) {
		if (numBits > 15 || numBits < 0)
			return;

		shift = numBits;

		halfCycle = 0x0003243f >> (16 - shift);
		one = 1 << shift;
		two = 1 << (shift + 1);
		coefA = 0x000001f2 >> (16 - shift);
		coefB = 0x00002A82 >> (16 - shift);
		coefC = 0xfffffB34 >> (16 - shift);
		coefD = 0x00001302 >> (16 - shift);
		coefE = 0x0000364D >> (16 - shift);
		coefF = 0x0001921B >> (16 - shift);
		coefG = 0x0000B172 >> (16 - shift);

		/* update the scaled table */
		for (int i = 0; i < tableA.length; ++i) {
			scaledTableA[i] = tableA[i] >> (16 - shift);
		}
		for (int i = 0; i < tableB.length; ++i) {
			scaledTableB[i] = tableB[i] >> (16 - shift);
		}

		mask = one - 1;
	}

	/** Returns absolute value of <code>val</code>. */
	public static final int abs(int val) {
		if (val < 0)
			return -val;
		return val;
	}

	/** Multiply two fixed-point numbers. */
	public static final int fixedMul(int val1, int val2) {
		if (val1 == 0 || val2 == 0)
			return 0;

		boolean neg1 = false, neg2 = false;
		int result = 0;
		if (val1 < 0) {
			neg1 = true;
			val1 = -val1;
		}
		if (val2 < 0) {
			neg2 = true;
			val2 = -val2;
		}
		// Splits both magnitudes into integer and fraction parts so no partial product needs the
		// full 2*shift bits. At shift 15, 1.5 (49152) times 2.0 (65536) gives (1*2)<<15 + 16384*2
		// = 98304, which is 3.0.
		result = ((((val1 >> shift) * (val2 >> shift)) << shift) + (val1 & mask) * (val2 >> shift)
				+ (val1 >> shift) * (val2 & mask) + (((val1 & mask) * (val2 & mask)) >> shift));
		if (neg1 ^ neg2)
			result = -result;
		return result;
	}

	/** Divide two fixed-point number. */
	public static final int div(int val1, int val2) {
		if (val1 == 0)
			return 0;

		// A zero divisor saturates to the largest magnitude with the dividend's sign.
		if (val2 == 0)
			if (val1 < 0)
				return 0x80000001;
			else
				return 0x7fffffff;

		boolean neg1 = false, neg2 = false;
		if (val1 < 0) {
			neg1 = true;
			val1 = -val1;
		}
		if (val2 < 0) {
			neg2 = true;
			val2 = -val2;
		}

		int val1_shift = 0, val2_shift = 0;
		// Left-aligns the dividend to bit 30 and strips the divisor's trailing zeros, then
		// shiftdelta restores the scale. At shift 15, div(one, two): 32768 rises to 1<<30, 65536
		// drops to 1, and shiftdelta -16 gives 16384, which is 0.5.
		for (val1_shift = 0; (val1 & (1 << (30 - val1_shift))) == 0; val1_shift++) {
			;
		}
		for (val2_shift = 0; (val2 & (1 << val2_shift)) == 0; val2_shift++) {
			;
		}

		int shiftdelta = shift - (val1_shift + val2_shift);
		int val1_shifted = val1 << val1_shift;
		int val2_shifted = val2 >> val2_shift;
		int result = 0;
		if (shiftdelta > 0)
			result = (val1_shifted / val2_shifted) << shiftdelta;
		else
			result = (val1_shifted / val2_shifted) >> -shiftdelta;
		if (neg1 ^ neg2)
			result = -result;
		return result;
	}

	/** Calculates the square root of a fixed-point value. */
	public static final int sqrt(int val) {
		// Newton iteration: eight fixed rounds of averaging the guess with val / guess, starting
		// from (val + one) / 2.
		int numiter = 8;
		int result = (val + one) >> 1;
		for (int i = 0; i < numiter; i++) {
			int temp = div(val, result);
			result = (result + temp) >> 1;
		}
		return result;
	}

	/** Sine of a fixed-point angle. */
	public static final int sin(int angle) {
		int sign = 1;
		int half_angle = halfCycle / 2;
		// Reduces the angle to 0..2*halfCycle, then folds it into the first quarter and records
		// the sign, so the odd polynomial x(1 + x^2(coefA x^2 - coefB)) only sees small angles.
		angle = angle % (halfCycle * 2);
		if (angle < 0)
			angle += (halfCycle * 2);
		if (angle > half_angle && angle <= halfCycle)
			angle = halfCycle - angle;
		else if (angle > halfCycle && angle <= halfCycle + half_angle) {
			angle -= halfCycle;
			sign = -1;
		} else if (angle > halfCycle + half_angle) {
			angle = (halfCycle << 1) - angle;
			sign = -1;
		}

		int x2 = fixedMul(angle, angle);
		int temp1 = fixedMul(coefA, x2);
		int temp2 = fixedMul(temp1 - coefB, x2);
		int temp3 = one + temp2;

		return sign * fixedMul(temp3, angle);
	}

	public static final int cos(int angle) {
		return sin((halfCycle / 2) - angle);
	}

	public static final int asin(int val) {
		int sign = 0;

		if (val < 0) {
			val = -val;
			sign = 1;
		}

		// Evaluates a cubic in |val| by Horner's rule and multiplies it by sqrt(1 - |val|). The
		// quarter period minus that product is the result, mirrored for negative input.
		int temp = fixedMul(coefC, val);
		int temp2 = fixedMul(temp + coefD, val);
		int temp3 = fixedMul(temp2 - coefE, val);
		int temp4 = temp3 + coefF;

		int temp5 = sqrt(one - val);
		int temp6 = fixedMul(temp5, temp4);

		int result = (halfCycle / 2) - temp6;
		if (sign != 0)
			result = -result;
		return result;

	}

	public static final int atan(int val) {
		// Above one, uses atan(x) = ±quarter period - atan(1/x), so the main formula asin(x /
		// sqrt(1 + x^2)) gets an argument of at most one.
		if (abs(val) > one)
			return (val > 0 ? halfCycle / 2 : -(halfCycle / 2)) - atan(div(one, val));
		int temp1 = one + fixedMul(val, val);
		int temp2 = sqrt(temp1);
		int temp3 = div(val, temp2);
		return asin(temp3);
	}

	public static final int atan2(int val1, int val2) {
		// Axis cases return directly, so div below gets no zero divisor. Otherwise atan of
		// |val1/val2| is placed in the quadrant set by the signs, with val1 acting as y and val2
		// as x.
		if (val1 == 0) {
			if (val2 >= 0)
				return 0;
			else if (val2 < 0)
				return halfCycle; // pi
		} else if (val2 == 0) {
			if (val1 > 0)
				return (halfCycle / 2);
			else
				return -(halfCycle / 2);
		}

		int angle = atan(abs(div(val1, val2)));
		if (val2 > 0) {
			if (val1 > 0)
				return angle;
			else
				return -angle;
		} else {
			if (val1 > 0)
				return halfCycle - angle;
			else
				return angle - halfCycle;
		}
	}

	/** Computes the natural logarithm of a fixed-point value. */
	public static final int log(int val) {
		if (val < 0)
			return 0;
		else if (val == 0)
			return 0x80000001;

		int result = 0;
		// Halves val into 1..2 while counting halvings k. It then sums the series in s =
		// (m-1)/(m+1) with scaledTableA and adds k times ln 2 from coefG.
		while (val >= two) {
			val = val >> 1;
			result++;
		}
		int v = val - one;
		val = div(v, two + v);
		int v2 = fixedMul(val, val);
		int temp0 = fixedMul(v2, v2);
		int temp1 = fixedMul(v2, scaledTableA[0] + (fixedMul(temp0, scaledTableA[2] + (fixedMul(temp0, scaledTableA[4] + (fixedMul(temp0, scaledTableA[6])))))));
		int temp2 = fixedMul(temp0, scaledTableA[1] + (fixedMul(temp0, scaledTableA[3] + (fixedMul(temp0, scaledTableA[5])))));

		int temp4 = temp1 + temp2;
		int temp5 = v - fixedMul(val, v - temp4);
		int temp6 = (result << shift);
		int temp7 = fixedMul(coefG, temp6);
		result = temp7 + temp5;
		return result;
	}
}
