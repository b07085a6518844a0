// Stand-in for Minecraft's network.packet.s2c.play.PlayerListS2CPacket (class_2703) so the mod can run without the game; not the real class.
package net.minecraft;

import java.util.EnumSet;
import java.util.List;

/** Tab-list changes: which kinds of change it carries and the entries they apply to. */
public class class_2703 {
    private final EnumSet<class_5893> actions;
    private final List<class_2705> entries;

    public class_2703(EnumSet<class_5893> actions, List<class_2705> entries) {
        this.actions = actions;
        this.entries = entries;
    }

    /** getActions */
    public EnumSet<class_5893> method_46327() {
        return actions;
    }

    /** getEntries */
    public List<class_2705> method_46329() {
        return entries;
    }

    /** Stand-in for PlayerListS2CPacket$Entry: a player's id and game mode. */
    public record class_2705(java.util.UUID comp_1106, class_1934 comp_1110) {
    }

    /** Stand-in for PlayerListS2CPacket$Action; the mod only looks for game mode updates. */
    public enum class_5893 {
        /** UPDATE_GAME_MODE */
        field_29137
    }
}
