// Stand-in for Minecraft's network.packet.s2c.play.DeathMessageS2CPacket (class_5892) so the mod can run without the game; not the real class.
package net.minecraft;

/** The client's player was killed (the entity id of the player; the message is not kept). */
public record class_5892(int comp_2275) {
}
