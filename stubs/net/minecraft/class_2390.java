// Stand-in for Minecraft's DustParticleEffect (class_2390) so the mod can run without the game; not the real class.
package net.minecraft;

/** Coloured dust: an RGB colour and a size. */
public class class_2390 implements class_2394 {
    private final int color;
    private final float scale;

    public class_2390(int color, float scale) {
        this.color = color;
        // Kept unclamped; the game clamps 0.01–4.
        this.scale = scale;
    }

    @Override
    public class_2396<class_2390> method_10295() {
        return class_2398.DUST;
    }

    @Override
    public String toString() {
        return String.format("minecraft:dust{color=#%06X, scale=%s}", color & 0xFFFFFF, scale);
    }
}
