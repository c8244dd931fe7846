package ranges;

public final class MathUtils {
    private MathUtils() {
    }

    public static long clampLong(long value, long min, long max) {
        return Math.max(min, Math.min(max, value));
    }

    public static float clampFloat(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    public static int coerceAtMost(int value, int max) {
        return Math.min(value, max);
    }
}
