// Stand-in for Minecraft's entity.LivingEntity (class_1309) so the mod can run without the game; not the real class.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

/** A living entity: health, equipment, main arm, body and head yaw, hand swing and walk cycle. */
public class class_1309 extends class_1297 {
    private static final int GLIDING_FLAG = 7;
    private static final float MAX_HEALTH = 20.0F;

    private final Map<class_1304, class_1799> equipment = new HashMap<>();
    private float health = MAX_HEALTH;
    private class_1306 mainArm = class_1306.field_6183;
    private class_1282 recentDamageSource;
    private int glidingTicks;

    /** deathTime */
    public int field_6213;
    /** bodyYaw, prevBodyYaw */
    public float field_6283, field_6220;
    /** headYaw, prevHeadYaw */
    public float field_6241, field_6259;
    /** handSwingProgress, lastHandSwingProgress */
    public float field_6251, field_6229;
    /** preferredHand: the hand that swings */
    public class_1268 field_6266 = class_1268.field_5808;
    /** handSwinging: set when a hand swings (the stand-in never ends a swing; the host clears it) */
    public boolean field_6252;
    /** limbAnimator */
    public final class_8080 field_42108 = new class_8080();

    public class_1309(class_1299<?> type, class_1937 level) {
        super(type, level);
    }

    /** getHealth */
    public float method_6032() {
        return health;
    }

    /** setHealth, kept between 0 and the maximum */
    public void method_6033(float health) {
        // The maximum is fixed at 20 here, while the game takes it from the entity's max-health
        // attribute.
        this.health = Math.max(0.0F, Math.min(MAX_HEALTH, health));
    }

    /** isDead */
    public boolean method_29504() {
        return health <= 0.0F;
    }

    @Override
    public boolean method_5805() {
        return !method_31481() && health > 0.0F;
    }

    @Override
    public boolean method_5863() {
        return !method_31481();
    }

    @Override
    public boolean method_5810() {
        return method_5805() && !method_7325();
    }

    @Override
    public void method_5773() {
        super.method_5773();
        field_6220 = field_6283;
        field_6259 = field_6241;
        field_6229 = field_6251;
        glidingTicks = method_6128() ? glidingTicks + 1 : 0;
        if (method_29504()) field_6213++;
    }

    /** getEquippedStack */
    public class_1799 method_6118(class_1304 slot) {
        return equipment.getOrDefault(slot, class_1799.field_8037);
    }

    /** equipStack */
    public void method_5673(class_1304 slot, class_1799 stack) {
        equipment.put(slot, stack);
    }

    /** getStackInHand: the main hand holds the main-hand slot, the other hand the off-hand slot */
    public class_1799 method_5998(class_1268 hand) {
        return method_6118(hand == class_1268.field_5808 ? class_1304.field_6173 : class_1304.field_6171);
    }

    /** getMainArm */
    public class_1306 method_6068() {
        return mainArm;
    }

    /** setMainArm */
    public void method_74090(class_1306 arm) {
        mainArm = arm;
    }

    /** setHeadYaw */
    public void method_5847(float headYaw) {
        field_6241 = headYaw;
    }

    /** setBodyYaw */
    public void method_5636(float bodyYaw) {
        field_6283 = bodyYaw;
    }

    /** swingHand */
    public void method_6104(class_1268 hand) {
        field_6266 = hand;
        field_6252 = true;
    }

    /** getHandSwingProgress at a partial tick */
    public float method_6055(float tickDelta) {
        // This does not wrap when a swing restarts, unlike the game, which adds 1 to a negative
        // step first.
        return field_6229 + (field_6251 - field_6229) * tickDelta;
    }

    /** getLeaningPitch: how far the body leans into a swim, 0 to 1 */
    public float method_6024(float tickDelta) {
        // This jumps straight between 0 and 1, while the game eases the lean in and out over
        // several ticks.
        return method_5681() ? 1.0F : 0.0F;
    }

    /** isGliding */
    public boolean method_6128() {
        return getFlag(GLIDING_FLAG);
    }

    /** getGlidingTicks */
    public int method_6003() {
        return glidingTicks;
    }

    /** isUsingItem: the stand-in's entities never start using an item */
    public boolean method_6115() {
        return false;
    }

    /** getActiveHand */
    public class_1268 method_6058() {
        return class_1268.field_5808;
    }

    /** getActiveItem */
    public class_1799 method_6030() {
        return class_1799.field_8037;
    }

    /** getItemUseTimeLeft */
    public int method_6014() {
        return 0;
    }

    /** getItemUseTime */
    public int method_6048() {
        return 0;
    }

    /** getRecentDamageSource */
    public class_1282 method_6081() {
        return recentDamageSource;
    }

    /** Remembers the damage the entity last took (the network handler calls this for damage packets). */
    void damagedBy(class_1282 source) {
        recentDamageSource = source;
    }

    /** getAttacker: the living attacker of the recent damage, if any */
    public class_1309 method_6065() {
        return recentDamageSource != null && recentDamageSource.method_5529() instanceof class_1309 attacker
                ? attacker : null;
    }
}
