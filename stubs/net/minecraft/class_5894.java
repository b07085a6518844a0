// Stand-in for Minecraft's network.packet.s2c.play.OverlayMessageS2CPacket (class_5894) so the mod can run without the game; not the real class.
package net.minecraft;

/** An action-bar text. */
public record class_5894(class_2561 comp_2279) {
}
