// Stand-in for Minecraft's OutlineVertexConsumerProvider (class_4618) so the mod can run without the game; not the real class.
package net.minecraft;

/** Draws glowing outlines in the game; the stand-ins draw none, so it is only named in signatures. */
public class class_4618 {
}
