// Stand-in for Minecraft's client.Mouse (class_312) so the mod can run without the game; not the real class.
package net.minecraft;

public class class_312 {
    /** Whether the cursor is captured by the game (no screen open, playing); the host sets it. */
    public boolean cursorLocked = true;

    public boolean method_1613() {
        return cursorLocked;
    }
}
