/*
 * Provides 16.16 fixed-point arithmetic on long values, in which 65536 stands for 1: rounding,
 * Newton square roots, series sine, cosine and arccosine, and 2D vector helpers. Angles are scaled
 * the same way, with TWO_PI as one full turn. All methods are static and keep no state.
 */
package unnamed;

public class FixedMath {
    private static final long ONE = 65536;
    private static final long TWO_PI = 411784;

    public static final long toFixed(long value) {
        return value << 16;
    }

    public static final long divide(long x, long y) {
        return (x << 16) / y;
    }

    public static final int toInt(long value) {
        // Adding one half before the shift rounds to nearest, so 98304 (1.5) gives 2; the int cast
        // applies before the shift, so only the low 32 bits are rounded.
        return (int) (value + 32768L) >> 16;
    }

    public static final long snap(long value) {
        return value + 32768L & -65536;
    }

    public static final long multiply(long x, long y) {
        return x * y >> 16;
    }

    public static final long divideBy(long x, long y) {
        return (x << 16) / y;
    }

    public static final long abs(long value) {
        if (value < 0) {
            return -value;
        }
        return value;
    }

    public static final long sqrt(long value) {
        // Runs 16 Newton steps on value shifted up by 16 bits, whose integer root is the
        // fixed-point root; 262144 (4.0) starts at 163840 and settles on 131072 (2.0).
        long guess = value + ONE >> 1;
        long scaled = value << 16;

        for (int iteration = 0; iteration < 16; iteration++) {
            guess = guess + scaled / guess >> 1;
        }

        return guess;
    }

    public static final long sin(long angle) {
        int sign = 1;

        // Keeps the fractional part of angle/TWO_PI as 16 bits, which masking keeps nonnegative
        // even for negative angles, and scales it back to a value from 0 up to one turn.
        long idx = (angle << 16) / TWO_PI;
        long rem = idx - (idx & ~0xffffL);
        long x = rem * TWO_PI >> 16;

        if (x < 0L) {
            x += TWO_PI;
        }

        // 102946, 205892 and 308838 are one, two and three quarters of TWO_PI; the angle is folded
        // into the first quarter before the odd series up to x^9 runs, and the second half turn
        // flips the sign.
        if (x > 102946) {
            if (x <= 205892) {
                x = 205892 - x;
            } else if (x <= 308838) {
                x -= 205892;
                sign = -1;
            } else {
                x = TWO_PI - x;
                sign = -1;
            }
        }

        long x2 = x * x >> 16;
        long x3 = x * x2 >> 16;
        long x5 = x3 * x2 >> 16;
        long x7 = x5 * x2 >> 16;
        long x9 = x7 * x2 >> 16;

        long result = x - x3 / 6L + x5 / 120L - x7 / 5040L + x9 / 362880L;
        if (result > 65536L) {
            result = 65536L;
        }

        return sign * result;
    }

    public static final long cos(long angle) {
        int sign = 1;

        long idx = (angle << 16) / TWO_PI;
        long rem = idx - (idx & ~0xffffL);
        long x = rem * TWO_PI >> 16;

        if (x < 0) {
            x += TWO_PI;
        }

        if (x > 102946) {
            if (x <= 205892) {
                x = 205892 - x;
                sign = -1;
            } else if (x <= 308838) {
                x -= 205892;
                sign = -1;
            } else {
                x = TWO_PI - x;
            }
        }

        long x2 = x * x >> 16;
        long x4 = x2 * x2 >> 16;
        long x6 = x4 * x2 >> 16;
        long x8 = x6 * x2 >> 16;

        long result = 65536L - x2 / 2L + x4 / 24L - x6 / 720L + x8 / 40320L;
        if (result > 65536L) {
            result = 65536L;
        }

        return sign * result;
    }

    public static final long acos(long value) {
        // Inputs at or beyond ±1 clamp to 0 or a half turn, and 0 returns exactly a quarter turn;
        // other values use a quarter turn minus the arcsine series up to x^13.
        if (value >= 65536L) {
            return 0L;
        }

        if (value <= -65536L) {
            return 205892L;
        }

        if (value == 0L) {
            return 102946L;
        }

        long pow2 = value * value >> 16;
        long pow3 = pow2 * value >> 16;
        long pow5 = pow3 * pow2 >> 16;
        long pow7 = pow5 * pow2 >> 16;
        long pow9 = pow7 * pow2 >> 16;
        long pow11 = pow9 * pow2 >> 16;

        long s1 = value;
        long s2 = pow3 / 6L;
        long s3 = 3L * pow5 / 40L;
        long s4 = 5L * pow7 / 112L;
        long s5 = 35L * pow9 / 1152L;
        long s6 = 63L * pow11 / 2816L;

        return 102946L - (s1 + s2 + s3 + s4 + s5 + s6 + 231L * (pow11 * pow2 >> 16) / 13312L);
    }

    public static final long dot(long[] a, long[] b) {
        return a[0] * b[0] + a[1] * b[1] >> 16;
    }

    public static final long dotComponents(long x1, long y1, long x2, long y2) {
        return x1 * x2 + y1 * y2 >> 16;
    }

    public static final long length(long x, long y) {
        return sqrt(x * x + y * y >> 16);
    }

    public static final long magnitude(long x, long y) {
        return sqrt(x * x + y * y >> 16);
    }

    public static final long[] normalize(long x, long y) {
        long len = magnitude(x, y);
        return new long[]{(x << 16) / len, (y << 16) / len};
    }

    public static final long[] project(long x, long y, long dx, long dy) {
        // The numerator keeps 32 fractional bits and the denominator 16, so scale is the
        // fixed-point ratio of the dot product to the squared length of (dx, dy).
        long scale = (x * dx + y * dy) / (dx * dx + dy * dy >> 16);
        return new long[]{dx * scale >> 16, dy * scale >> 16};
    }
}
