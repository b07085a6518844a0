// Stand-in for Minecraft's network.packet.s2c.play.ScoreboardObjectiveUpdateS2CPacket (class_2751) so the mod can run without the game; not the real class.
package net.minecraft;

/** A scoreboard objective added (mode 0), removed (1) or updated (2), with its display name. */
public class class_2751 {
    private final class_2561 displayName;
    private final int mode;

    public class_2751(class_2561 displayName, int mode) {
        this.displayName = displayName;
        this.mode = mode;
    }

    /** getDisplayName */
    public class_2561 method_11836() {
        return displayName;
    }

    /** getMode */
    public int method_11837() {
        return mode;
    }
}
