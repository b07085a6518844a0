// Stand-in for Minecraft's network.packet.s2c.play.EntityTrackerUpdateS2CPacket (class_2739) so the mod can run without the game; not the real class.
package net.minecraft;

/** New tracked data for the entity with the id (the stand-in carries no values: the mod reads only the id). */
public record class_2739(int comp_1127) {
}
