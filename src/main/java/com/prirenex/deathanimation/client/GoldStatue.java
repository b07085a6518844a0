/*
 * Turns a posed player into a gold statue that later falls over as one rigid body. The constructor
 * copies the equipment in every slot and poses the renderer's model once. From that pose it
 * records each of the six bones, builds oriented boxes for the bones and held items, and finds a
 * mass-weighted center and a coverage radius around a seed point on the main arm. It then puts the
 * model's parts back as they were. prepareEquipment swaps gold items in at FULL and back out below
 * it. root, bounds, tick and interact each call ensure first, so the physics body is created and
 * stepped in line with scene time.
 */
package com.prirenex.deathanimation.client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10017;
import net.minecraft.class_10192;
import net.minecraft.class_10444;
import net.minecraft.class_1304;
import net.minecraft.class_1306;
import net.minecraft.class_1799;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_4587;
import net.minecraft.class_5603;
import net.minecraft.class_572;
import net.minecraft.class_630;
import net.minecraft.class_742;
import net.minecraft.class_7833;
import net.minecraft.class_7923;
import net.minecraft.class_811;
import net.minecraft.class_922;
import net.minecraft.class_9334;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Frozen-rig rigid gold statue with gold item substitution and spreading coverage. */
@Environment(EnvType.CLIENT)
public final class GoldStatue {
    /**
     * Ages in scene ticks: gold coverage spreads from START to FULL, and the rigid body is
     * released at TIP.
     */
    public static final int START = 6, FULL = 54, TIP = 64, TICKS = 140;
    /**
     * Impulse scales: a walking push uses a horizontal speed capped at 0.35, so it gives at most
     * 0.35 × 420 = 147 per tick, and a click uses the unit look vector, so it gives 144.
     */
    private static final double WALK_PUSH = 420.0, CLICK_PUSH = 144.0;
    private final DeathScene scene;
    /**
     * One frozen Motion per DeathBodyRig.Part ordinal; the six entries line up with the masses
     * array in the constructor.
     */
    private final DeathBodyRig.Motion[] frozen = new DeathBodyRig.Motion[6];
    private final EnumMap<class_1304, class_1799> originals = new EnumMap<>(class_1304.class);
    /**
     * handModels is what gets rendered, and originalHandModels keeps the constructor's states so
     * prepareEquipment can copy them back; index 0 is the class_1306.field_6183 arm. radius starts
     * at .5 as a floor, simulated counts physics ticks since TIP, and lastImpact starts at -100 so
     * the first impact is always recorded.
     */
    private final class_10444[] handModels = new class_10444[2], originalHandModels = new class_10444[2]; private final List<RigidStatuePhysics.Box> shape = new ArrayList<>(); private final class_243 center; private final Vector3f seed = new Vector3f(); private float radius = .5f; private RigidStatuePhysics body; private int simulated; private double impact; private int lastImpact = -100; private boolean goldEquipment;

    GoldStatue(DeathScene scene, class_742 source) {
        this.scene = scene;
        // These snapshots are taken before any gold swap; prepareEquipment restores from them and
        // golden derives from them.
        for (class_1304 slot : class_1304.values()) originals.put(slot, scene.avatar.method_6118(slot).method_7972());
        var renderer = (class_922) class_310.method_1551().method_1561().method_3953(source);
        // method_2819 below overwrites the parts' poses and visibility, so both are saved here and
        // written back in the finally block, even if reading geometry throws.
        var model = (class_572) renderer.method_4038(); var saved = new IdentityHashMap<class_630, class_5603>(); var visible = new IdentityHashMap<class_630, Boolean>();
        model.method_63512().method_32088().forEach(part -> { saved.put(part, part.method_32084()); visible.put(part, part.field_3665); });
        class_10017 render = renderer.method_62425(source, 1f);
        // The main-hand slot follows the source's main arm, so a left-handed player's main item is
        // attached to the left arm state.
        for (class_1306 arm : class_1306.values()) { int side = arm == class_1306.field_6183 ? 0 : 1; var slot = arm == source.method_6068() ? class_1304.field_6173 : class_1304.field_6171; var state = new class_10444(); class_310.method_1551().method_65386().method_65597(state, originals.get(slot), arm == class_1306.field_6183 ? class_811.field_4320 : class_811.field_4323, source); handModels[side] = originalHandModels[side] = state; }
        model.method_2819(render);
        // masses are indexed by part ordinal and sum to 61. facing turns model space by 180 minus
        // the avatar's field_6283, in degrees.
        class_243 weighted = class_243.field_1353; float mass = 0; float[] masses = {5, 30, 4, 4, 9, 9}; var facing = new Quaternionf().rotationY((float) Math.toRadians(180 - scene.avatar.field_6283));
        var local = new ArrayList<RigidStatuePhysics.Box>(); var pose = new ArrayList<Vector3f>();
        try {
        for (var part : DeathBodyRig.Part.values()) {
            int i = part.ordinal(); class_630 bone = DeathBodyRig.part(model, part); var initial = bone.method_41921();
            // Offsets from the bone's initial pose: positions are divided by 16 to turn model
            // pixels into blocks, and rotations are kept as raw radian differences.
            frozen[i] = new DeathBodyRig.Motion(false, (bone.field_3657 - initial.comp_2997()) / 16, (bone.field_3656 - initial.comp_2998()) / 16, (bone.field_3655 - initial.comp_2999()) / 16, bone.field_3654 - initial.comp_3000(), bone.field_3675 - initial.comp_3001(), bone.field_3674 - initial.comp_3002());
            // The bone's geometry center is rotated with the same Z-Y-X order as the model, moved
            // by the pivot in blocks, and then mapped into statue space by worldPoint.
            var geometry = DeathBodyRig.geometry(bone); var rotation = new Quaternionf().rotationZYX(bone.field_3674, bone.field_3675, bone.field_3654); Vector3f modelCenter = rotation.transform(geometry.center()).add(bone.field_3657 / 16, bone.field_3656 / 16, bone.field_3655 / 16); class_243 localCenter = worldPoint(modelCenter, facing);
            // Half extents come from the largest absolute vertex coordinate, scaled by 15/16 like
            // worldPoint. They grow by .035 when the part's slot is filled: field_6169 for part 0,
            // field_6174 for parts 1–3, and field_6172 for parts 4–5. Parts 4–5 gain another .025
            // when field_6166 is filled. Box rotations add π about Z to match worldPoint's flipped
            // axes.
            Vector3f half = new Vector3f(); for (Vector3f vertex : geometry.vertices()) half.max(new Vector3f(Math.abs(vertex.x), Math.abs(vertex.y), Math.abs(vertex.z)).mul(15f / 16f)); var equipmentSlot = i == 0 ? class_1304.field_6169 : i < 4 ? class_1304.field_6174 : class_1304.field_6172; if (!originals.get(equipmentSlot).method_7960()) half.add(.035f, .035f, .035f); if (i >= 4 && !originals.get(class_1304.field_6166).method_7960()) half.add(.025f, .025f, .025f); local.add(new RigidStatuePhysics.Box(localCenter, half, new Quaternionf(facing).rotateZ((float) Math.PI).mul(rotation))); weighted = weighted.method_1019(localCenter.method_1021(masses[i])); mass += masses[i]; for (Vector3f vertex : geometry.vertices()) pose.add(rotation.transform(new Vector3f(vertex).add(geometry.center())).add(bone.field_3657 / 16, bone.field_3656 / 16, bone.field_3655 / 16));
        }
        // The seed sits 0.65 along the main arm's local y axis (part 3 if the main arm is
        // field_6183, else part 2). radius becomes the largest vertex distance from the seed plus
        // .18, so the coverage front in coverage passes every vertex before FULL.
        int armIndex = source.method_6068() == class_1306.field_6183 ? 3 : 2; class_630 hand = DeathBodyRig.part(model, DeathBodyRig.Part.values()[armIndex]); new Quaternionf().rotationZYX(hand.field_3674, hand.field_3675, hand.field_3654).transform(new Vector3f(0, .65f, 0), seed).add(hand.field_3657 / 16, hand.field_3656 / 16, hand.field_3655 / 16); for (var point : pose) radius = Math.max(radius, point.distance(seed) + .18f);
        // Held items get their own collision boxes; addItemShape adds nothing for an empty hand.
        addItemShape(model, class_1306.field_6183, facing, local); addItemShape(model, class_1306.field_6182, facing, local);
        } finally { saved.forEach(class_630::method_32085); visible.forEach((part, value) -> part.field_3665 = value); }
        // Dividing by mass (61) gives the center of mass, and the boxes are re-centered on it so
        // the physics origin is that point.
        center = weighted.method_1021(1 / mass); for (var box : local) shape.add(new RigidStatuePhysics.Box(box.center().method_1020(center), box.half(), box.rotation())); scene.avatar.copyModelParts(source);
    }

    /**
     * Flips x, measures y down from 1.501, scales by 15/16, then applies facing. For example,
     * model point (1, .501, 0) becomes (-.9375, .9375, 0) before rotation.
     */
    private class_243 worldPoint(Vector3f model, Quaternionf facing) { Vector3f local = facing.transform(new Vector3f(-model.x, 1.501f - model.y, model.z).mul(15f / 16f)); return new class_243(local.x, local.y, local.z); }
    private void addItemShape(class_572<?> model, class_1306 arm, Quaternionf facing, List<RigidStatuePhysics.Box> local) {
        boolean main = arm == scene.avatar.method_6068(); var original = originals.get(main ? class_1304.field_6173 : class_1304.field_6171); if (original.method_7960()) return; var item = handModels[arm == class_1306.field_6183 ? 0 : 1]; class_630 hand = DeathBodyRig.part(model, arm == class_1306.field_6183 ? DeathBodyRig.Part.RIGHT_ARM : DeathBodyRig.Part.LEFT_ARM);
        // The item's vertices pass through the hand transform plus fixed item offsets to find an
        // axis-aligned bound. If no vertex is visited, minimum stays infinite and no box is added.
        var pose = new class_4587(); hand.method_22703(pose); pose.method_22907(class_7833.field_40714.rotationDegrees(-90)); pose.method_22907(class_7833.field_40716.rotationDegrees(180)); pose.method_46416((arm == class_1306.field_6182 ? -1 : 1) / 16f, .125f, -.625f); Vector3f minimum = new Vector3f(Float.POSITIVE_INFINITY), maximum = new Vector3f(Float.NEGATIVE_INFINITY); item.method_67991(vertex -> { Vector3f point = pose.method_23760().method_23761().transformPosition(new Vector3f(vertex)); minimum.min(point); maximum.max(point); }); if (!Float.isFinite(minimum.x)) return;
        // Multiplying the extent by 15/32 gives half of the 15/16-scaled size. The .015 floor
        // keeps flat items from producing zero-thickness boxes.
        Vector3f localCenter = new Vector3f(minimum).add(maximum).mul(.5f), half = new Vector3f(maximum).sub(minimum).mul(15f / 32f); half.max(new Vector3f(.015f)); local.add(new RigidStatuePhysics.Box(worldPoint(localCenter, facing), half, new Quaternionf(facing).rotateZ((float) Math.PI)));
    }
    public DeathBodyRig.Motion[] pose() { return frozen.clone(); }
    /**
     * Fractional age: the partial tick from the client, scaled by the configured animation speed.
     */
    public float time() { return scene.age + class_310.method_1551().method_61966().method_60637(false) * DeathAnimationConfig.INSTANCE.animationSpeed; }
    /**
     * Returns 0 up to START and 1 from FULL. In between, a front grows smoothly from the seed to
     * radius, and each point blends from bare to gold over a band of ±.1 blocks around that front.
     */
    public float coverage(Vector3f point, float age) { if (age <= START) return 0; if (age >= FULL) return 1; float propagation = radius * AnimationTimeline.smooth(AnimationTimeline.phase(age, START, FULL)), distance = point.distance(seed); return AnimationTimeline.smooth(AnimationTimeline.phase(propagation - distance, -.1f, .1f)); }
    /**
     * The main-hand item starts gilding at 28 and the off-hand at 34, and both finish at FULL.
     */
    public float itemCoverage(float age, boolean main) { return AnimationTimeline.smooth(AnimationTimeline.phase(age, main ? 28f : 34f, FULL)); }

    /**
     * Pushes happen only after TIP and outside the gui, and only from live players whose box
     * overlaps the statue, excluding DeathAvatar. Horizontal movement above 0.35 per tick (squared
     * .1225) is scaled down to 0.35, and movement below 0.01 (squared 1e-4) is ignored.
     */
    public void tick() { prepareEquipment(); ensure(scene.age); if (body != null && scene.age >= TIP && !scene.gui) for (var player : scene.level.method_18456()) if (player.method_5805() && !(player instanceof DeathAvatar) && player.method_5829().method_994(body.bounds())) { class_243 horizontal = player.method_73189().method_1020(new class_243(player.field_6038, player.field_5971, player.field_5989)); horizontal = new class_243(horizontal.field_1352, 0, horizontal.field_1350); if (horizontal.method_1027() > 0.1225) horizontal = horizontal.method_1029().method_1021(0.35); if (horizontal.method_1027() < 1e-4) continue; var point = body.contactPoint(player.method_5829()); if (point != null) body.impulse(horizontal.method_1021(WALK_PUSH), point); } }
    /**
     * Casts 4.5 blocks along the look vector. The click is refused when a block hit is closer than
     * the statue hit, with a 1e-4 squared-distance tolerance, and it returns true only when an
     * impulse was applied.
     */
    public boolean interact(class_742 player) { if (scene.gui || !player.method_5805() || time() < TIP) return false; ensure(time()); if (body == null) return false; var eye = player.method_33571(); var look = player.method_5720().method_1029(); var impact = body.rayHit(eye, eye.method_1019(look.method_1021(4.5))); if (impact == null) return false; class_3965 blocked = scene.level.method_17742(new class_3959(eye, impact, class_3959.class_3960.field_17559, class_3959.class_242.field_1348, player)); if (blocked.method_17783() == class_239.class_240.field_1332 && blocked.method_17784().method_1025(eye) < impact.method_1025(eye) - 1e-4) return false; body.impulse(look.method_1021(CLICK_PUSH), impact); return true; }

    /**
     * goldEquipment makes each crossing of FULL swap once in either direction, so rewinding time
     * restores the originals. A hand state is rebuilt only when the gold item differs from the
     * original item.
     */
    public void prepareEquipment() { if (time() >= FULL && !goldEquipment) { for (class_1304 slot : class_1304.values()) scene.avatar.method_5673(slot, golden(originals.get(slot), slot)); for (class_1306 arm : class_1306.values()) { var slot = arm == scene.avatar.method_6068() ? class_1304.field_6173 : class_1304.field_6171; if (scene.avatar.method_6118(slot).method_7909() != originals.get(slot).method_7909()) { var state = new class_10444(); class_310.method_1551().method_65386().method_65597(state, scene.avatar.method_6118(slot), arm == class_1306.field_6183 ? class_811.field_4320 : class_811.field_4323, scene.avatar); handModels[arm == class_1306.field_6183 ? 0 : 1] = state; } } goldEquipment = true; } else if (time() < FULL && goldEquipment) { originals.forEach((slot, stack) -> scene.avatar.method_5673(slot, stack.method_7972())); goldEquipment = false; System.arraycopy(originalHandModels, 0, handModels, 0, 2); } }
    /**
     * Maps the seed with the avatar's current facing, then offsets it by the scene position.
     */
    public class_243 sparkOrigin() { return worldPoint(seed, new Quaternionf().rotationY((float) Math.toRadians(180 - scene.avatar.field_6283))).method_1031(scene.x, scene.y, scene.z); }
    public class_10444 handModel(class_1306 arm) { return handModels[arm == class_1306.field_6183 ? 0 : 1]; }
    // Replays the rigid-body simulation up to the given age, restarting it when time moves backwards.
    private void ensure(float age) { int target = Math.max(0, (int) Math.ceil(age - TIP)); if (body != null && target < simulated - 1) { body = null; simulated = 0; lastImpact = -100; } if (age < TIP) return; if (body == null) { Vector3f tilt = new Quaternionf().rotationY((float) Math.toRadians(180 - scene.avatar.field_6283)).transform(new Vector3f(.14f, 0, .018f)); class_243 velocity = scene.gui ? class_243.field_1353 : scene.inheritedVelocity; if (velocity.method_1027() > 0.36) velocity = velocity.method_1029().method_1021(0.6); body = new RigidStatuePhysics(shape, new class_243(scene.x, scene.y, scene.z).method_1019(center), velocity.method_1021(0.3), new class_243(tilt.x, tilt.y, tilt.z)); } while (simulated < target) { body.tick(scene.level, scene.gui, scene.gui ? scene.y : scene.floorY); simulated++; if (body.impact() > 0.1 && simulated - lastImpact > 5) { impact = Math.max(impact, body.impact()); lastImpact = simulated; } } }
    /**
     * Interpolates within the last simulated step: at age 70.4, ensure runs to ceil(6.4) = 7
     * steps, so t = 6.4 − 6 = .4. The rotated center offset is subtracted so the root is the model
     * origin rather than the center of mass.
     */
    public DeathScene.Root root() { float age = time(); ensure(age); if (age < TIP || body == null) return DeathScene.Root.STILL; float t = simulated == 0 ? 1 : Math.clamp(age - TIP - (simulated - 1), 0f, 1f); var rotation = body.rotation(t); Vector3f offset = rotation.transform(new Vector3f((float) center.field_1352, (float) center.field_1351, (float) center.field_1350)); class_243 position = body.position(t).method_1023(scene.x + offset.x, scene.y + offset.y, scene.z + offset.z); Vector3f radians = rotation.getEulerAnglesYXZ(new Vector3f()); float degrees = 57.295776f; return new DeathScene.Root((float) position.field_1352, (float) position.field_1351, (float) position.field_1350, radians.x * degrees, radians.y * degrees, radians.z * degrees); }
    /**
     * Before release, a fixed box spans 2 blocks on each side horizontally and from -.2 to +3
     * vertically; afterwards, the physics bounds are grown by .2.
     */
    public class_238 bounds() { ensure(time()); return body == null ? new class_238(scene.x - 2, scene.y - .2, scene.z - 2, scene.x + 2, scene.y + 3, scene.z + 2) : body.bounds().method_1014(.2); }
    /**
     * consumeImpact hands over the largest impact that ensure recorded since the last call, then
     * clears it. ensure records impacts above 0.1, at most once every 5 simulated ticks.
     */
    public boolean sleeping() { return body != null && body.sleeping(); } public String diagnostics() { return body == null ? "not released" : body.diagnostics(); } public double consumeImpact() { double value = impact; impact = 0; return value; } public int boxCount() { return shape.size(); }
    public Map<class_1304, class_1799> originalEquipment() { return Collections.unmodifiableMap(originals); }
    /**
     * Empty stays empty. Items outside the "minecraft" namespace, or with a custom asset or an
     * equippable asset from another namespace, keep their item. Otherwise name rules choose a gold
     * target, such as iron_sword becoming golden_sword. A target is used only if the registry
     * holds it, and the new stack keeps the count and the field_49607 component. Every result has
     * field_49641 set to false.
     */
    public static class_1799 golden(class_1799 original, class_1304 slot) { if (original.method_7960()) return class_1799.field_8037; class_2960 id=class_7923.field_41178.method_10221(original.method_7909()); String path=id.method_12832(); String target=null; class_2960 asset=original.method_58694(class_9334.field_54199); class_10192 equippable=original.method_58694(class_9334.field_54196); boolean bespoke=!id.method_12836().equals("minecraft")||(asset!=null&&!asset.equals(id))||(equippable!=null&&equippable.comp_3176().isPresent()&&!equippable.comp_3176().get().method_29177().method_12836().equals("minecraft")); if(!bespoke){for(String tool:List.of("sword","axe","pickaxe","shovel","hoe","spear")) if(path.matches("(wooden|stone|copper|iron|diamond|netherite|golden)_"+tool)) target="golden_"+tool; for(String armor:List.of("helmet","chestplate","leggings","boots")) if(path.matches("(leather|chainmail|copper|iron|diamond|netherite|golden|turtle)_"+armor)) target="golden_"+armor; if(List.of("iron_ingot","copper_ingot","netherite_ingot").contains(path))target="gold_ingot"; if(path.equals("iron_nugget"))target="gold_nugget"; if(List.of("coal","charcoal","raw_iron","raw_copper").contains(path))target="raw_gold"; if(List.of("cobblestone","stone","dirt","iron_ore","copper_ore").contains(path))target="gold_ore"; if(List.of("deepslate","cobbled_deepslate","deepslate_iron_ore","deepslate_copper_ore").contains(path))target="deepslate_gold_ore"; if(List.of("iron_block","copper_block","diamond_block","netherite_block").contains(path))target="gold_block"; if(path.equals("apple"))target="golden_apple"; if(path.equals("carrot"))target="golden_carrot";} class_1799 result=original.method_7972(); if(target!=null){var key=class_2960.method_60656(target); if(class_7923.field_41178.method_10250(key))result=new class_1799(class_7923.field_41178.method_63535(key),original.method_7947());} if(original.method_57826(class_9334.field_49607))result.method_57379(class_9334.field_49607,original.method_58694(class_9334.field_49607)); result.method_57379(class_9334.field_49641,false); return result; }
}
