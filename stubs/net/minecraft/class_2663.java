// Stand-in for Minecraft's network.packet.s2c.play.EntityStatusS2CPacket (class_2663) so the mod can run without the game; not the real class.
package net.minecraft;

/** An entity event (3: death, 35: totem of undying, ...) for the entity with the id. */
public class class_2663 {
    /** entityId (read by the mod through its accessor) */
    private final int field_12175;
    private final byte status;

    public class_2663(int entityId, byte status) {
        this.field_12175 = entityId;
        this.status = status;
    }

    /** getStatus */
    public byte method_11470() {
        return status;
    }
}
