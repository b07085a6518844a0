// Stand-in for Minecraft's WorldRenderer (class_761) so the mod can run without the game; not the real class.
package net.minecraft;

/** Draws the level. */
public class class_761 {
    private class_761() {
    }

    /**
     * getLightmapCoordinates: the packed block and sky light at the position. The stand-in's level keeps no
     * light, so every position is fully lit.
     */
    public static int method_23794(class_1937 level, class_2338 pos) {
        return 0x00F000F0;
    }
}
