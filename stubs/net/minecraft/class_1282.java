// Stand-in for Minecraft's entity.damage.DamageSource (class_1282) so the mod can run without the game; not the real class.
package net.minecraft;

/** Where damage came from: its type and the entity responsible for it, if any. */
public class class_1282 {
    private final class_2960 type;
    private final class_1297 attacker;

    /** Host side: damage of the type (a damage type id), caused by the attacker (or null). */
    public class_1282(class_2960 type, class_1297 attacker) {
        this.type = type;
        this.attacker = attacker;
    }

    /** getAttacker */
    public class_1297 method_5529() {
        return attacker;
    }

    @Override
    public String toString() {
        return "DamageSource{" + type + (attacker == null ? "" : " by " + attacker.method_5477().getString()) + "}";
    }
}
