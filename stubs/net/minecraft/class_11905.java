// Stand-in for Minecraft's (name newer than the mappings) (class_11905) so the mod can run without the game; not the real class.
package net.minecraft;

/** A typed character sent to screens and widgets: {@code comp_4793} is its code point. */
public record class_11905(int comp_4793) {
}
