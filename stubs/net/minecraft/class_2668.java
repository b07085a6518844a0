// Stand-in for Minecraft's network.packet.s2c.play.GameStateChangeS2CPacket (class_2668) so the mod can run without the game; not the real class.
package net.minecraft;

/** A change of game state: a reason and a value (for a game mode change, the mode's id). */
public class class_2668 {
    /** GAME_MODE_CHANGED */
    public static final class_5402 field_25648 = new class_5402(3);

    private final class_5402 reason;
    private final float value;

    public class_2668(class_5402 reason, float value) {
        this.reason = reason;
        this.value = value;
    }

    /** getReason */
    public class_5402 method_11491() {
        return reason;
    }

    /** getValue */
    public float method_11492() {
        return value;
    }

    /** Stand-in for GameStateChangeS2CPacket$Reason: a game state change kind, by its network id. */
    public static final class class_5402 {
        private final int id;

        public class_5402(int id) {
            this.id = id;
        }

        @Override
        public String toString() {
            return "Reason{" + id + "}";
        }
    }
}
