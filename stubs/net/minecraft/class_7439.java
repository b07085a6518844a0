// Stand-in for Minecraft's network.packet.s2c.play.GameMessageS2CPacket (class_7439) so the mod can run without the game; not the real class.
package net.minecraft;

/** A system chat message. */
public record class_7439(class_2561 comp_763) {
}
