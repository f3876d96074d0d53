/*
 * Integer modulo helpers used to find where a stepped range actually ends.
 */
package support;

public final class ProgressionUtilsKt {
    /**
     * For positive modulus the result lies in [0, modulus). Example: mod(-7, 3) gives -7 % 3 = -1, then
     * -1 + 3 = 2.
     */
    public static final int mod(int value, int modulus) {
        int result = value % modulus;
        return result >= 0 ? result : result + modulus;
    }

    public static final int differenceModulo(int a, int b, int c) {
        return mod(mod(a, c) - mod(b, c), c);
    }

    /**
     * Returns the last value reached when stepping from start toward end. Example: start 0, end
     * 10, step 3 gives differenceModulo(10, 0, 3) = 1, so 10 - 1 = 9; a zero step throws.
     */
    public static final int getProgressionLastElement(int start, int end, int step) {
        if (step > 0) {
            return start >= end ? end : end - differenceModulo(end, start, step);
        }
        if (step < 0) {
            return start <= end ? end : end + differenceModulo(start, end, -step);
        }
        throw new IllegalArgumentException("Step is zero.");
    }
}
