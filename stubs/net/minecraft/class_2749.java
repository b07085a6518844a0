// Stand-in for Minecraft's network.packet.s2c.play.HealthUpdateS2CPacket (class_2749) so the mod can run without the game; not the real class.
package net.minecraft;

/** The client player's new health. */
public class class_2749 {
    private final float health;

    public class_2749(float health) {
        this.health = health;
    }

    /** getHealth */
    public float method_11833() {
        return health;
    }
}
