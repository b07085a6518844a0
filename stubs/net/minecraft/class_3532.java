// Stand-in for Minecraft's MathHelper (class_3532) so the mod can run without the game; not the real class.
package net.minecraft;

public final class class_3532 {
    private class_3532() {
    }

    public static float method_15363(float value, float min, float max) {
        return value < min ? min : Math.min(value, max);
    }

    public static int method_15340(int value, int min, int max) {
        return Math.min(Math.max(value, min), max);
    }

    /** Linear interpolation: {@code start + delta * (end - start)}. */
    public static float method_16439(float delta, float start, float end) {
        return start + delta * (end - start);
    }

    public static float method_15374(float radians) {
        // Exact sine; the game's version reads a precomputed table.
        return (float) Math.sin(radians);
    }

    public static int method_15357(double value) {
        return (int) Math.floor(value);
    }
}
