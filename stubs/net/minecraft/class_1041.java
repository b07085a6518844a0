// Stand-in for Minecraft's client.util.Window (class_1041) so the mod can run without the game; not the real class.
package net.minecraft;

public class class_1041 {
    /** The GUI-scaled size; the host may change it. */
    public int scaledWidth = 854;
    public int scaledHeight = 480;

    public int method_4486() {
        return scaledWidth;
    }

    public int method_4502() {
        return scaledHeight;
    }
}
