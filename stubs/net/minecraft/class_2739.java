// Stand-in for Minecraft's network.packet.s2c.play.EntityTrackerUpdateS2CPacket (class_2739) so the mod can run without the game; not the real class.
package net.minecraft;

/** New tracked data for the entity with the id (of the values, the stand-in carries only the health). */
public record class_2739(int comp_1127, float health) {
}
