/*
 * Spawns animated player avatars ("reference actors") for death scenes, keeps them in the shared
 * ACTIVE map, and turns their sampled animation keys into world-space attachment points. spawn
 * builds a DeathAvatar, chooses its skin, places it through update and registers a Binding under
 * the avatar's method_5628 id. Renderers later find that binding through forState or forEntity,
 * and discard or discardActor drop it. The pose helpers share one chain: sample the cue's root
 * keys at the scene's progress, scale, subtract the pivot, rotate by yaw (plus sceneFacing), pitch
 * and roll, add the pivot back, then add the avatar's position. Skin assignments are read once
 * from a bundled JSON resource during class initialisation.
 */
package com.prirenex.deathanimation.client;

import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10055;
import net.minecraft.class_12079;
import net.minecraft.class_1297;
import net.minecraft.class_1304;
import net.minecraft.class_1799;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_4587;
import net.minecraft.class_7833;
import net.minecraft.class_7920;
import net.minecraft.class_8685;

import org.joml.Quaternionf;
import org.joml.Vector3f;

@Environment(EnvType.CLIENT)
public final class PlayerActors {
    private PlayerActors() {
    }

    /**
     * Gson target for actor-skins.json: skins maps an actor name to a texture id, and defaultSkin
     * is the fallback for names not in the map.
     */
    @Environment(EnvType.CLIENT) private record Skins(String defaultSkin, Map<String, String> skins) {
    }

    @Environment(EnvType.CLIENT) public record Binding(DeathScene scene, AnimationCatalog.Cue cue, DeathAvatar avatar) {
    }

    /**
     * Keyed by avatar id, so a second binding with the same id replaces the first; entries stay
     * until discard or discardActor removes them.
     */
    private static final Map<Integer, Binding> ACTIVE = new HashMap<>();
    /**
     * Loading during class initialisation means a missing or unreadable resource fails the first
     * use of PlayerActors.
     */
    private static final Skins SKINS = loadSkins();

    public static String previewSkin() {
        return SKINS.defaultSkin();
    }

    /**
     * Passes the one texture location into both location slots of class_12079.class_10726 and null
     * for the two other arguments.
     */
    public static class_8685 skin(String texture) {
        var location = class_2960.method_60654(texture);
        return class_8685.method_74884(new class_12079.class_10726(location, location), null, null,
                class_7920.field_41122);
    }

    /**
     * The null-stream exception is thrown inside the try, so it is caught too and wrapped with any
     * read or parse error in the outer IllegalStateException.
     */
    private static Skins loadSkins() {
        try (InputStream stream = PlayerActors.class.getResourceAsStream(
                "/assets/deathanimation/animations/actor-skins.json")) {
            if (stream == null) {
                throw new IllegalStateException("Missing actor skin assignments");
            }
            return new Gson().fromJson(new InputStreamReader(stream, StandardCharsets.UTF_8), Skins.class);
        } catch (Exception error) {
            throw new IllegalStateException("Could not load reference-actor skins", error);
        }
    }

    public static void spawn(DeathScene scene, AnimationCatalog.Cue cue, Consumer<class_1297> add) {
        var avatar = new DeathAvatar(scene.level, scene.avatar, 0);
        // These four actors reuse the dying player's model parts instead of a reference skin;
        // "pool-head" also sets the field_6169 slot to class_1799.field_8037.
        if ("pool-head".equals(cue.actor()) || "photocopy".equals(cue.actor()) ||
                "shred-strip".equals(cue.actor()) || "nested-player".equals(cue.actor())) {
            avatar.copyModelParts(scene.avatar);
            if ("pool-head".equals(cue.actor())) {
                avatar.method_5673(class_1304.field_6169, class_1799.field_8037);
            }
        } else {
            // An actor missing from the map uses defaultSkin; if that is null too, the avatar
            // keeps its own method_52814 skin.
            var texture = SKINS.skins().getOrDefault(cue.actor(), SKINS.defaultSkin());
            avatar.useReferenceSkin(texture == null ? avatar.method_52814() : skin(texture));
        }
        // The avatar itself always faces 180 degrees; scene orientation is added later through
        // sceneFacing in root, update and transform.
        avatar.method_36456(180.0F);
        avatar.field_6220 = avatar.field_6283 = avatar.field_6259 = avatar.field_6241 = 180.0F;
        // Sampling at the current progress places an avatar spawned mid-scene where its keys say
        // it should be at that moment; a null actorPivotY counts as 0.
        var first = AnimationCatalog.sample(cue.keys(), scene.progress());
        update(scene, avatar, cue, new DeathScene.Root(first.x(), first.y(), first.z(), first.pitch(), first.yaw(),
                first.roll(), first.sx(), first.sy(), first.sz(),
                cue.actorPivotY() == null ? 0.0F : cue.actorPivotY()));
        add.accept(avatar);
        // forEntity and forState look up this id, so the binding must be stored for the avatar to
        // be recognised while rendering.
        ACTIVE.put(avatar.method_5628(), new Binding(scene, cue, avatar));
    }

    // Spawns a copy of the dying player's model that follows the given keys.
    static void spawnNestedPlayer(DeathScene scene, List<AnimationCatalog.Key> keys, float start, float end,
            Consumer<class_1297> add) {
        // Only the key track, the start and end window, the actor name and one 1.0F value are set;
        // the "nested-player" name makes spawn copy the player's model parts.
        var cue = new AnimationCatalog.Cue(null, null, null, null, false, keys, start, end, null, null, null, null,
                null, false, false, false, null, null, null, null, false, "nested-player", null, 1.0F, null, null,
                false, null, null);
        spawn(scene, cue, add);
    }

    /**
     * Only class_10055 states match, through their field_53528 id; any other object, or an id
     * without a binding, gives null.
     */
    public static Binding forState(Object state) {
        return state instanceof class_10055 avatar ? ACTIVE.get(avatar.field_53528) : null;
    }

    public static Binding forEntity(class_1297 entity) {
        return ACTIVE.get(entity.method_5628());
    }
    @Environment(EnvType.CLIENT) public record HandPose(class_243 midpoint, Vector3f direction) {}
    @Environment(EnvType.CLIENT) public record WeaponPose(class_243 grip, Vector3f direction, Quaternionf rotation) {}

    /**
     * Needs an actor already registered for this scene and throws IllegalStateException otherwise;
     * Kamehameha scenes hand the whole computation to Kamehameha.hands.
     */
    public static HandPose handPose(DeathScene scene) {
        var binding = ACTIVE.values().stream().filter(candidate -> candidate.scene() == scene).findFirst().orElseThrow(
                () -> new IllegalStateException("Missing reference actor for attached effect"));
        if (Kamehameha.supports(scene)) {
            return Kamehameha.hands(binding);
        }
        var cue = binding.cue();
        float progress = scene.progress();
        var root = AnimationCatalog.sample(cue.keys(), progress);
        var rig = rig(binding);
        var rootRotation = new Quaternionf().rotationY((float) Math.toRadians(root.yaw() + scene.sceneFacing))
                .rotateX((float) Math.toRadians(root.pitch())).rotateZ((float) Math.toRadians(root.roll()));
        var palms = new Vector3f[2];
        var vectors = new Vector3f[2];
        var parts = new DeathBodyRig.Part[]{DeathBodyRig.Part.LEFT_ARM, DeathBodyRig.Part.RIGHT_ARM};
        for (int i = 0; i < 2; i++) {
            var part = parts[i];
            var motion = rig[part.ordinal()];
            // Each palm sits 0.75 along the arm's local +Y from a shoulder at ±5/16 sideways and
            // 2/16 up. With zero arm rotation, unit scale and no root rotation, the left palm ends
            // at (5/16, 0.875 + 0.72 = 1.595, 0) relative to the avatar.
            float shoulderX = part == DeathBodyRig.Part.LEFT_ARM ? 5.0F / 16.0F : -5.0F / 16.0F;
            var armRotation = new Quaternionf().rotationZYX(motion.zRot(), motion.yRot(), motion.xRot());
            var palm = new Vector3f(0.0F, 0.75F, 0.0F);
            armRotation.transform(palm);
            // The direction vector is copied before the shoulder offset is added, so it carries
            // only arm and root rotation.
            var vector = new Vector3f(palm);
            rootRotation.transform(vector); vectors[i] = vector;
            palm.add(shoulderX + motion.x(), 2.0F / 16.0F + motion.y(), motion.z());
            // Scaling, then rotating about a point pivotY above the origin, matches the order that
            // transform applies to the rendered model.
            palm.mul(root.sx(), root.sy(), root.sz()); palm.y -= root.pivotY(); rootRotation.transform(palm);
            palm.y += root.pivotY(); palm.add((float) binding.avatar().method_23317(),
                    (float) binding.avatar().method_23318(), (float) binding.avatar().method_23321());
            palm.y += 0.72F; palms[i] = palm;
        }
        // The two arm directions are summed, and vectors[0] is changed in place by add. Opposite
        // arms such as (0, 0.75, 0) and (0, -0.75, 0) sum to zero, so the fallback (1, 0, 0)
        // avoids normalising a zero vector.
        var direction = vectors[0].add(vectors[1]);
        if (direction.lengthSquared() < 1.0E-8F) direction.set(1.0F, 0.0F, 0.0F); else direction.normalize();
        return new HandPose(new class_243((palms[0].x + palms[1].x) * 0.5,
                (palms[0].y + palms[1].y) * 0.5, (palms[0].z + palms[1].z) * 0.5), direction);
    }

    public static WeaponPose weaponPose(DeathScene scene) {
        return weaponPose(scene, true);
    }

    /**
     * Takes the first binding of this scene whose cue actor equals the given name, and actor must
     * not be null. The point lies side × 0.28 sideways and 0.94 up, so side 1 at unit scale with
     * no rotation gives (0.28, 0.94, 0) above the avatar.
     */
    public static class_243 actorTetherPoint(DeathScene scene, String actor, float side) {
        var binding = ACTIVE.values().stream()
                .filter(candidate -> candidate.scene() == scene && actor.equals(candidate.cue().actor())).findFirst()
                .orElseThrow(() -> new IllegalStateException("Missing reference actor for tether: " + actor));
        var cue = binding.cue();
        var root = AnimationCatalog.sample(cue.keys(), scene.progress());
        float pivot = cue.actorPivotY() == null ? 0.0F : cue.actorPivotY();
        var point = new Vector3f(side * 0.28F, 0.94F, 0.0F).mul(root.sx(), root.sy(), root.sz());
        point.y -= pivot;
        var rotation = new Quaternionf().rotationY((float) Math.toRadians(root.yaw() + scene.sceneFacing))
                .rotateX((float) Math.toRadians(root.pitch())).rotateZ((float) Math.toRadians(root.roll()));
        rotation.transform(point); point.y += pivot; point.add((float) binding.avatar().method_23317(),
                (float) binding.avatar().method_23318(), (float) binding.avatar().method_23321());
        return new class_243(point.x, point.y, point.z);
    }

    /**
     * Unlike handPose, the sideways sign follows the hand (the right hand at −5/16), and the 0.72
     * lift is scaled by root.sy(). The direction points down the arm's −Y, and itemRotation turns
     * +X onto that direction.
     */
    public static WeaponPose weaponPose(DeathScene scene, boolean rightHand) {
        var binding = ACTIVE.values().stream().filter(candidate -> candidate.scene() == scene).findFirst().orElseThrow(
                () -> new IllegalStateException("Missing reference actor for held weapon"));
        var cue = binding.cue();
        float progress = scene.progress();
        var root = AnimationCatalog.sample(cue.keys(), progress);
        var part = rightHand ? DeathBodyRig.Part.RIGHT_ARM : DeathBodyRig.Part.LEFT_ARM;
        var rig = rig(binding);
        var motion = rig[part.ordinal()];
        var rootRotation = new Quaternionf().rotationY((float) Math.toRadians(root.yaw() + scene.sceneFacing))
                .rotateX((float) Math.toRadians(root.pitch())).rotateZ((float) Math.toRadians(root.roll()));
        var armRotation = new Quaternionf().rotationZYX(motion.zRot(), motion.yRot(), motion.xRot());
        var direction = armRotation.transform(new Vector3f(0.0F, -1.0F, 0.0F));
        rootRotation.transform(direction).normalize();
        float shoulderX = rightHand ? -5.0F / 16.0F : 5.0F / 16.0F;
        var palm = armRotation.transform(new Vector3f(0.0F, 0.75F, 0.0F));
        palm.add(shoulderX + motion.x(), 2.0F / 16.0F + motion.y(), motion.z());
        palm.mul(root.sx(), root.sy(), root.sz()); palm.y -= root.pivotY(); rootRotation.transform(palm);
        palm.y += root.pivotY();
        palm.add((float) binding.avatar().method_23317(),
                (float) binding.avatar().method_23318() + 0.72F * root.sy(),
                (float) binding.avatar().method_23321());
        var itemRotation = new Quaternionf().rotationTo(new Vector3f(1.0F, 0.0F, 0.0F), direction);
        return new WeaponPose(new class_243(palm.x, palm.y, palm.z), direction, itemRotation);
    }

    /**
     * The mouth point is 0.36 forward along the head's −Z from a head pivot 1.5 up, so with no
     * rotation it is (0, 1.5, −0.36). The item rotation is root times head, and direction is where
     * that rotation sends +X.
     */
    public static WeaponPose mouthWeaponPose(DeathScene scene) {
        var binding = ACTIVE.values().stream().filter(candidate -> candidate.scene() == scene).findFirst().orElseThrow(
                () -> new IllegalStateException("Missing reference actor for mouth-held weapon"));
        var cue = binding.cue();
        var root = AnimationCatalog.sample(cue.keys(), scene.progress());
        var motion = rig(binding)[DeathBodyRig.Part.HEAD.ordinal()];
        var rootRotation = new Quaternionf().rotationY((float) Math.toRadians(root.yaw() + scene.sceneFacing))
                .rotateX((float) Math.toRadians(root.pitch())).rotateZ((float) Math.toRadians(root.roll()));
        var headRotation = new Quaternionf().rotationZYX(motion.zRot(), motion.yRot(), motion.xRot());
        var local = new Vector3f(motion.x(), 1.5F + motion.y(), motion.z());
        local.add(headRotation.transform(new Vector3f(0.0F, 0.0F, -0.36F)));
        local.mul(root.sx(), root.sy(), root.sz()); local.y -= root.pivotY(); rootRotation.transform(local);
        local.y += root.pivotY(); local.add((float) binding.avatar().method_23317(),
                (float) binding.avatar().method_23318(), (float) binding.avatar().method_23321());
        var itemRotation = new Quaternionf(rootRotation).mul(headRotation);
        var direction = itemRotation.transform(new Vector3f(1.0F, 0.0F, 0.0F)).normalize();
        return new WeaponPose(new class_243(local.x, local.y, local.z), direction, itemRotation);
    }

    /**
     * Removes every binding of the scene, including nested-player copies added by
     * spawnNestedPlayer.
     */
    public static void discard(DeathScene scene) {
        ACTIVE.values().removeIf(binding -> binding.scene() == scene);
    }

    public static void discardActor(class_1297 entity) {
        ACTIVE.remove(entity.method_5628());
    }

    /**
     * A nested-player copy is hidden while the nested doll shows its tiny zoom preview, unless it
     * is the final actor. Otherwise the window is half-open: with start 0.2 and end 0.5, progress
     * 0.5 is already hidden. Cues marked visualEffect also need the visualEffects config flag.
     */
    public static boolean visible(Binding binding) {
        if ("nested-player".equals(binding.cue().actor()) && binding.scene().nestedDoll != null &&
                binding.scene().nestedDoll.zoomTinyPreview() && !binding.scene().nestedDoll.isFinalActor(binding)) {
            return false;
        }
        float progress = binding.scene().progress();
        return progress >= binding.cue().start() && progress < binding.cue().end() &&
                (!binding.cue().visualEffect() || DeathAnimationConfig.INSTANCE.visualEffects);
    }

    public static int tint(Binding binding) {
        float opacity = binding.cue().opacity() == null ? 1.0F : binding.cue().opacity();
        // Opacity goes into the alpha byte over white RGB: 0.5 gives round(127.5) = 128, so the
        // tint is 0x80FFFFFF, and values outside 0 to 1 are clamped first.
        return Math.round(Math.clamp(opacity, 0.0F, 1.0F) * 255.0F) << 24 | 0xFFFFFF;
    }

    public static DeathScene.Root root(Binding binding) {
        var sample = AnimationCatalog.sample(binding.cue().keys(), binding.scene().progress());
        // Translation is carried by the avatar's position, so only rotation, scale and pivot remain here.
        return new DeathScene.Root(0.0F, 0.0F, 0.0F, sample.pitch(),
                sample.yaw() + binding.scene().sceneFacing, sample.roll(), sample.sx(), sample.sy(), sample.sz(),
                binding.cue().actorPivotY() == null ? 0.0F : binding.cue().actorPivotY());
    }

    /**
     * All six parts start with the inert 7-argument Motion. Each limb track then replaces the part
     * at its index, so track.part() must be 0 to 5 and a later track for the same part wins. Key
     * angles are converted from degrees to radians.
     */
    public static DeathBodyRig.Motion[] rig(Binding binding) {
        var parts = new DeathBodyRig.Motion[6];
        for (int i = 0; i < 6; i++) {
            parts[i] = new DeathBodyRig.Motion(false, 0, 0, 0, 0, 0, 0);
        }
        if (binding.cue().actorLimbs() != null) {
            for (var track : binding.cue().actorLimbs()) {
                var k = AnimationCatalog.sample(track.keys(), binding.scene().progress());
                parts[track.part()] = new DeathBodyRig.Motion(track.detached(), k.x(), k.y(), k.z(),
                        (float) Math.toRadians(k.pitch()), (float) Math.toRadians(k.yaw()),
                        (float) Math.toRadians(k.roll()), -1, track.visibleUntil() == 0 ? 0 : 1, k.sx(), k.sy(),
                        k.sz());
            }
        }
        return parts;
    }
    /**
     * entity must be a DeathAvatar or the cast fails. For grounded recipes, the offset is pulled
     * toward floorY with smoothstep over the first 16% of progress; at progress 0.08 the blend is
     * 0.5, and smoothstep gives 0.5×0.5×(3−1) = 0.5, so half the drop. Nested-player copies get
     * the full drop at once. The offset is rotated by sceneFacing before it is added to the scene
     * origin.
     */
    public static void update(DeathScene scene, class_1297 entity, AnimationCatalog.Cue cue, DeathScene.Root root) {
        var offset = new Vector3f(root.x(), root.y(), root.z());
        if (AnimationCatalog.recipe(scene.animation).grounded()) {
            // Eases the actor down onto the floor over the start of the scene.
            float blend = "nested-player".equals(cue.actor()) ? 1.0F :
                    Math.clamp(scene.progress() / 0.16F, 0.0F, 1.0F);
            blend = blend * blend * (3.0F - 2.0F * blend);
            offset.y += (float) (scene.floorY - scene.y) * blend;
        }
        new Quaternionf().rotationY((float) Math.toRadians(scene.sceneFacing)).transform(offset);
        entity.method_5814(scene.x + offset.x, scene.y + offset.y, scene.z + offset.z);
        ((DeathAvatar) entity).syncOldPosition();
    }
    /**
     * On the pose stack the steps read pivot, rotate, unpivot, scale, so each vertex is scaled
     * first and then rotated about the pivot, the same order vertices and the pose helpers use.
     */
    public static void transform(Binding binding, class_4587 poses) {
        var root = root(binding);
        poses.method_46416(0, root.pivotY(), 0);
        poses.method_22907(class_7833.field_40716.rotationDegrees(root.yaw()));
        poses.method_22907(class_7833.field_40714.rotationDegrees(root.pitch()));
        poses.method_22907(class_7833.field_40718.rotationDegrees(root.roll()));
        poses.method_46416(0, -root.pivotY(), 0);
        poses.method_22905(root.sx(), root.sy(), root.sz());
    }

    /**
     * Corner bits pick the box extremes: bit 0 selects x ±1.1, bit 1 selects y −0.1 or 2.25, bit 2
     * selects z ±0.85, so corner 5 is (1.1, −0.1, 0.85) before the transform. root() already
     * includes sceneFacing in its yaw.
     */
    public static void vertices(Binding binding, Consumer<Vector3f> include) {
        var root = root(binding);
        var rotation = new Quaternionf().rotationY((float) Math.toRadians(root.yaw()))
                .rotateX((float) Math.toRadians(root.pitch())).rotateZ((float) Math.toRadians(root.roll()));
        for (int corner = 0; corner < 8; corner++) {
            var point = new Vector3f((corner & 1) == 0 ? -1.1F : 1.1F, (corner & 2) == 0 ? -0.1F : 2.25F,
                    (corner & 4) == 0 ? -0.85F : 0.85F).mul(root.sx(), root.sy(), root.sz());
            point.y -= root.pivotY();
            rotation.transform(point);
            point.y += root.pivotY();
            point.add((float) binding.avatar().method_23317(), (float) binding.avatar().method_23318(),
                    (float) binding.avatar().method_23321());
            include.accept(point);
        }
    }

    /**
     * The infinite seeds give way to the first corner, so the box is exactly the min and max of
     * the eight transformed corners.
     */
    public static class_238 bounds(Binding binding) {
        var low = new Vector3f(Float.POSITIVE_INFINITY);
        var high = new Vector3f(Float.NEGATIVE_INFINITY);
        vertices(binding, point -> {
            low.min(point);
            high.max(point);
        });
        return new class_238(low.x, low.y, low.z, high.x, high.y, high.z);
    }

}
