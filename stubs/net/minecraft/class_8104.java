// Stand-in for Minecraft's Brightness (class_8104) so the mod can run without the game; not the real class.
package net.minecraft;

/** A fixed block and sky light level (0..15) for display entities. */
public record class_8104(int block, int sky) {
}
