// Stand-in for Minecraft's GameMode (class_1934) so the mod can run without the game; not the real class.
package net.minecraft;

public enum class_1934 {
    /** SURVIVAL */
    field_9215(0),
    /** CREATIVE */
    field_9220(1),
    /** ADVENTURE */
    field_9216(2),
    /** SPECTATOR */
    field_9219(3);

    private final int id;

    class_1934(int id) {
        this.id = id;
    }

    /** byId: the mode with the network id; unknown ids give survival, as in the game. */
    public static class_1934 method_8384(int id) {
        for (class_1934 mode : values()) {
            if (mode.id == id) return mode;
        }
        return field_9215;
    }
}
