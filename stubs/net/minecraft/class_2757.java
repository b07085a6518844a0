// Stand-in for Minecraft's network.packet.s2c.play.ScoreboardScoreUpdateS2CPacket (class_2757) so the mod can run without the game; not the real class.
package net.minecraft;

import java.util.Optional;

/** A score line: the holder's name and the text shown for it, if any. */
public record class_2757(String comp_2122, Optional<class_2561> comp_2125) {
}
