// Stand-in for Minecraft's network.packet.s2c.play.SubtitleS2CPacket (class_5903) so the mod can run without the game; not the real class.
package net.minecraft;

/** A subtitle text. */
public record class_5903(class_2561 comp_2280) {
}
