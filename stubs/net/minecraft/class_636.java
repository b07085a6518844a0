// Stand-in for Minecraft's client.network.ClientPlayerInteractionManager (class_636) so the mod can run without the game; not the real class.
package net.minecraft;

public class class_636 {
    /** The local player's game mode; the host sets it. */
    public class_1934 gameMode;

    public class_636(class_1934 gameMode) {
        this.gameMode = gameMode;
    }

    public class_1934 method_2920() {
        return gameMode;
    }
}
