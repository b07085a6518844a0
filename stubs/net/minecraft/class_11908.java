// Stand-in for Minecraft's (name newer than the mappings) (class_11908) so the mod can run without the game; not the real class.
package net.minecraft;

/** A key press sent to screens and widgets: {@code comp_4795} is the GLFW key code (256 is Escape). */
public record class_11908(int comp_4795) {
}
