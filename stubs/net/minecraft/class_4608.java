// Stand-in for Minecraft's OverlayTexture (class_4608) so the mod can run without the game; not the real class.
package net.minecraft;

/** Packs the overlay (hurt flash / white fade) texture coordinates into one int. */
public final class class_4608 {
    /** No overlay: u 0, v 10. */
    public static final int field_21444 = method_23625(0, 10);

    private class_4608() {
    }

    /** The u column for a white-fade amount 0..1. */
    public static int method_23210(float whiteOverlayProgress) {
        return (int) (whiteOverlayProgress * 15.0F);
    }

    /** The v row: 3 for the red hurt tint, 10 for none. */
    public static int method_23212(boolean hurt) {
        return hurt ? 3 : 10;
    }

    public static int method_23625(int u, int v) {
        return u | v << 16;
    }
}
