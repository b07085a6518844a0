// Stand-in for Minecraft's network.packet.s2c.play.TitleS2CPacket (class_5904) so the mod can run without the game; not the real class.
package net.minecraft;

/** A title text. */
public record class_5904(class_2561 comp_2281) {
}
