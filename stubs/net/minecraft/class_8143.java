// Stand-in for Minecraft's network.packet.s2c.play.EntityDamageS2CPacket (class_8143) so the mod can run without the game; not the real class.
package net.minecraft;

/** Damage to an entity: the victim's id, the damage type and the id of the entity that caused it (or -1). */
public record class_8143(int comp_1267, class_2960 comp_1268, int comp_1269) {
    /** createDamageSource: the damage type with the cause looked up in the level */
    public class_1282 method_49071(class_1937 level) {
        return new class_1282(comp_1268, comp_1269 < 0 ? null : level.method_8469(comp_1269));
    }
}
