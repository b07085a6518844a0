// Stand-in for Minecraft's network.packet.s2c.play.PlayerRemoveS2CPacket (class_7828) so the mod can run without the game; not the real class.
package net.minecraft;

import java.util.List;
import java.util.UUID;

/** Players taken off the tab list. */
public record class_7828(List<UUID> comp_1105) {
}
