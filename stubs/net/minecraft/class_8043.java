// Stand-in for Minecraft's network.packet.s2c.play.DamageTiltS2CPacket (class_8043) so the mod can run without the game; not the real class.
package net.minecraft;

/** The hurt animation of the entity with the id (the tilt's yaw is not kept). */
public record class_8043(int comp_1202) {
}
