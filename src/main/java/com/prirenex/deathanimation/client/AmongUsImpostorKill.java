/*
 * Plays the impostor-kill death with block display entities that live in scene.props. spawn
 * appends them in a fixed order: impostor parts, tongue, corpse parts, then blood drops. animate
 * finds each one by position in that order, so the index constants and the spawn order must change
 * together. animate is called every frame to move, rotate and scale the props from scene progress.
 * root gives the avatar's fall onto the floor. pose gives per-part limb motions, whose -1
 * groundBlend means no ground drop in Acrobatics.
 */
package com.prirenex.deathanimation.client;

import java.util.List;
import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_2960;
import net.minecraft.class_3730;
import net.minecraft.class_4590;
import net.minecraft.class_7923;
import net.minecraft.class_8113;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Block-display impostor that sneaks up to the avatar, stabs it with its
 * tongue and retreats, leaving a fallen body and a short blood spray behind.
 */
@Environment(EnvType.CLIENT)
final class AmongUsImpostorKill {
    /**
     * Block id, center offset and full size in blocks of one display piece. animate rebuilds parts
     * with new offsets for the moving pieces.
     */
    @Environment(EnvType.CLIENT)
    private record Part(String block, float x, float y, float z, float sx, float sy, float sz) {
    }

    // y=0 is the floor under the feet; negative z is the facing direction.
    private static final List<Part> IMPOSTOR = List.of(
            // Body.
            part("red_concrete", 0.0F, 0.55F, 0.0F, 0.54F, 0.56F, 0.42F),
            part("red_concrete", 0.0F, 0.96F, 0.0F, 0.70F, 0.54F, 0.48F),
            part("red_concrete", 0.0F, 1.28F, 0.0F, 0.56F, 0.20F, 0.44F),
            // Legs.
            part("red_concrete", -0.17F, 0.17F, 0.02F, 0.22F, 0.34F, 0.32F),
            part("red_concrete", 0.17F, 0.17F, 0.02F, 0.22F, 0.34F, 0.32F),
            // Backpack, visor with highlight, and mouth.
            part("red_concrete", 0.0F, 0.86F, 0.29F, 0.25F, 0.48F, 0.27F),
            part("blue_concrete", 0.0F, 1.11F, -0.253F, 0.53F, 0.25F, 0.075F),
            part("light_blue_stained_glass", 0.0F, 1.12F, -0.298F, 0.43F, 0.15F, 0.035F),
            part("white_concrete", -0.105F, 1.17F, -0.32F, 0.10F, 0.035F, 0.018F),
            part("black_concrete", 0.0F, 0.91F, -0.27F, 0.21F, 0.055F, 0.035F));

    private static final List<Part> CORPSE = List.of(
            part("white_concrete", 0.0F, 0.86F, 0.0F, 0.13F, 0.36F, 0.13F),
            part("white_concrete", 0.0F, 1.04F, 0.0F, 0.28F, 0.10F, 0.14F),
            part("white_concrete", -0.11F, 1.08F, 0.0F, 0.16F, 0.16F, 0.16F),
            part("white_concrete", 0.11F, 1.08F, 0.0F, 0.16F, 0.16F, 0.16F));

    /**
     * IMPOSTOR has 10 entries, so the tongue is at index 10, the corpse at 11 to 14 and the blood
     * at 15 to 23.
     */
    private static final int TONGUE_INDEX = IMPOSTOR.size();
    private static final int CORPSE_START = TONGUE_INDEX + 1;
    private static final int BLOOD_START = CORPSE_START + CORPSE.size();
    private static final int BLOOD_COUNT = 9;

    private AmongUsImpostorKill() {
    }

    private static Part part(String block, float x, float y, float z, float sx, float sy, float sz) {
        return new Part(block, x, y, z, sx, sy, sz);
    }

    static void spawn(DeathScene scene, Consumer<class_1297> add) {
        for (Part part : IMPOSTOR) {
            spawnBlock(scene, part, add);
        }
        // The tongue starts with a near-zero 0.001 depth. animate stretches it during the attack.
        spawnBlock(scene, part("redstone_block", 0.0F, 1.03F, -0.30F, 0.08F, 0.08F, 0.001F), add);
        for (Part part : CORPSE) {
            spawnBlock(scene, part, add);
        }
        for (int i = 0; i < BLOOD_COUNT; i++) {
            spawnBlock(scene, part(i % 3 == 0 ? "red_terracotta" : "red_concrete",
                    0.0F, 0.0F, 0.0F, 0.12F, 0.04F, 0.04F), add);
        }
        // Posing straight away stops the new props from showing at the scene origin at full size
        // before the first frame update.
        animate(scene);
    }

    private static void spawnBlock(DeathScene scene, Part part, Consumer<class_1297> add) {
        class_8113.class_8115 display = class_1299.field_42460.method_5883(scene.level, class_3730.field_16462);
        if (display == null) {
            return;
        }
        display.method_48883(class_7923.field_41175.method_63535(class_2960.method_60656(part.block())).method_9564());
        // Every display starts at the scene origin. poseDisplay then moves it to its offset.
        display.method_5814(scene.x, scene.y, scene.z);
        add.accept(display);
    }

    static void animate(DeathScene scene) {
        float p = scene.progress();
        // Timeline: the impostor appears from 0.015 to 0.08, closes in from 0.16 to 0.40, lunges
        // from 0.39 to 0.47, backs off from 0.49 to 0.64 and fades from 0.68 to 0.78.
        float reveal = AnimationTimeline.smooth(AnimationTimeline.phase(p, 0.015F, 0.080F));
        float approach = AnimationTimeline.smooth(AnimationTimeline.phase(p, 0.160F, 0.400F));
        float lunge = AnimationTimeline.smooth(AnimationTimeline.phase(p, 0.390F, 0.470F));
        float retreat = AnimationTimeline.smooth(AnimationTimeline.phase(p, 0.490F, 0.640F));
        float fade = AnimationTimeline.smooth(AnimationTimeline.phase(p, 0.680F, 0.780F));
        // The impostor starts 1.72 behind the avatar on +z, facing -z toward it. With approach and
        // lunge at 1 and no retreat, z is 1.72 - 0.88 - 0.28 = 0.56. A full retreat then moves it
        // back to 1.11.
        float entityZ = 1.72F - 0.88F * approach - 0.28F * lunge + 0.55F * retreat;
        float entityVisibility = reveal * (1.0F - fade);
        // A forward tilt of up to 0.30 radians about x builds over 0.34 to 0.44 and is undone over
        // 0.48 to 0.56.
        float strike = -0.30F * AnimationTimeline.smooth(AnimationTimeline.phase(p, 0.340F, 0.440F))
                * (1.0F - AnimationTimeline.smooth(AnimationTimeline.phase(p, 0.480F, 0.560F)));
        Quaternionf entityRotation = new Quaternionf().rotationX(strike);

        for (int i = 0; i < IMPOSTOR.size() && i < scene.props.size(); i++) {
            poseDisplay(scene, scene.props.get(i), IMPOSTOR.get(i), entityZ, entityVisibility, entityRotation);
        }

        float attack = AnimationTimeline.smooth(AnimationTimeline.phase(p, 0.390F, 0.470F))
                * (1.0F - AnimationTimeline.smooth(AnimationTimeline.phase(p, 0.490F, 0.540F)));
        // The tongue reaches up to 0.78 long. Moving its center forward by half the length keeps
        // its back end fixed at z -0.30 while it grows.
        float attackLength = attack * 0.78F;
        Part tongue = part("redstone_block", 0.0F, 1.03F,
                -0.30F - attackLength * 0.5F, 0.08F, 0.08F, Math.max(0.001F, attackLength));
        if (TONGUE_INDEX < scene.props.size()) {
            poseDisplay(scene, scene.props.get(TONGUE_INDEX), tongue, entityZ,
                    entityVisibility * attack, entityRotation);
        }

        // From 0.49 on, the corpse is shown at full size, turned by the avatar's fall roll about a
        // 0.35 pivot and lifted by the same root y, so it falls together with the avatar.
        boolean fallen = p >= 0.490F;
        DeathScene.Root fallRoot = root(scene);
        Quaternionf fallRotation = new Quaternionf().rotationZ((float) Math.toRadians(fallRoot.roll()));
        float fallY = fallRoot.y();
        for (int i = 0; i < CORPSE.size(); i++) {
            poseDisplay(scene, scene.props.get(CORPSE_START + i), CORPSE.get(i), 0.0F, fallen ? 1.0F : 0.0F,
                    fallRotation, 0.350F, fallY);
        }

        // Blood is shown only from 0.49 to 0.60, and only with visual effects on. Each drop
        // shrinks as 1 minus its progress t.
        float bloodProgress = AnimationTimeline.phase(p, 0.490F, 0.600F);
        boolean bloodVisible = fallen && p < 0.600F && DeathAnimationConfig.INSTANCE.visualEffects;
        for (int i = 0; i < BLOOD_COUNT; i++) {
            // The 9 drops spread over angles from 0.12π to 0.88π and alternate sides. Their reach
            // cycles through 0.45, 0.63 and 0.81, and each follows a parabola in y. For drop 0 at
            // t 0.5: x = 0.05 + 0.225 = 0.275, y ≈ 0.66 + 0.368 × 0.275 - 0.12 ≈ 0.641, z = -0.05
            // - 0.08 = -0.13.
            float angle = (float) (Math.PI * 0.12 + i * Math.PI * 0.76 / (BLOOD_COUNT - 1));
            float sideSign = i % 2 == 0 ? 1.0F : -1.0F;
            float range = 0.45F + (i % 3) * 0.18F;
            Part blood = part(i % 3 == 0 ? "red_terracotta" : "red_concrete",
                    sideSign * (0.05F + range * bloodProgress),
                    0.660F + (float) Math.sin(angle) * 0.55F * bloodProgress - 0.48F * bloodProgress * bloodProgress,
                    -0.05F + (i % 3 - 1) * 0.16F * bloodProgress,
                    0.120F, 0.045F, 0.045F);
            // The y shift of floorY minus scene y measures the blood arcs from the floor, not from
            // the avatar's origin.
            poseDisplay(scene, scene.props.get(BLOOD_START + i), blood, 0.0F,
                    bloodVisible ? (1.0F - bloodProgress) : 0.0F, new Quaternionf(), 0.350F,
                    (float) (scene.floorY - scene.y));
        }
    }

    /**
     * Finds the lowest y after rotation about the 0.35 pivot. It checks the eight corners of a
     * 0.58 by 0.76 by 0.34 body box and each corpse part. For a part, the sum of the absolute y
     * parts of its rotated half-axes is exactly how far the rotated box reaches below its center.
     */
    private static float corpseBottom(Quaternionf rotation) {
        float low = Float.POSITIVE_INFINITY;
        for (int corner = 0; corner < 8; corner++) {
            Vector3f point = new Vector3f((corner & 1) == 0 ? -0.290F : 0.290F,
                    ((corner & 2) == 0 ? 0.000F : 0.760F) - 0.350F,
                    (corner & 4) == 0 ? -0.170F : 0.170F);
            low = Math.min(low, 0.350F + rotation.transform(point).y);
        }
        for (Part part : CORPSE) {
            Vector3f center = rotation.transform(new Vector3f(part.x(), part.y() - 0.350F, part.z()));
            float extent = Math.abs(rotation.transform(new Vector3f(part.sx() * 0.5F, 0.0F, 0.0F)).y)
                    + Math.abs(rotation.transform(new Vector3f(0.0F, part.sy() * 0.5F, 0.0F)).y)
                    + Math.abs(rotation.transform(new Vector3f(0.0F, 0.0F, part.sz() * 0.5F)).y);
            low = Math.min(low, 0.350F + center.y - extent);
        }
        return low;
    }

    static DeathScene.Root root(DeathScene scene) {
        float p = AnimationTimeline.phase(scene.progress(), 0.490F, 0.660F);
        // The fall runs over 0.49 to 0.66 progress, and the eased angle reaches a full -90 degrees
        // once the phase passes about 0.707. At phase 0.5, 2 × 0.25 = 0.5, giving -45 degrees.
        float angle = -(float) Math.PI * 0.5F * Math.min(1.0F, 2.0F * p * p);
        Quaternionf rotation = new Quaternionf().rotationZ(angle);
        // Subtracting corpseBottom rests the lowest rotated point exactly on the floor, whatever
        // the angle.
        return new DeathScene.Root(0.0F, (float) (scene.floorY - scene.y) - corpseBottom(rotation),
                0.0F, 0.0F, scene.sceneFacing, (float) Math.toDegrees(angle),
                1.0F, 1.0F, 1.0F, 0.350F);
    }

    private static void poseDisplay(DeathScene scene, class_1297 entity, Part part,
            float zOffset, float visibility, Quaternionf rotation) {
        // The default pivots the impostor at height 0.72 and adds no vertical shift.
        poseDisplay(scene, entity, part, zOffset, visibility, rotation, 0.72F, 0.0F);
    }

    private static void poseDisplay(DeathScene scene, class_1297 entity, Part part,
            float zOffset, float visibility, Quaternionf rotation, float pivotY, float yShift) {
        // Removed entities and entities that are not displays are left alone.
        if (entity.method_31481() || !(entity instanceof class_8113 display)) {
            return;
        }
        // The part center is rotated about (0, pivotY, zOffset), shifted by yShift, and then
        // turned by the scene facing about world y.
        Vector3f local = new Vector3f(part.x(), part.y(), part.z() + zOffset);
        Vector3f pivot = new Vector3f(0.0F, pivotY, zOffset);
        local.sub(pivot);
        rotation.transform(local);
        local.add(pivot);
        local.y += yShift;
        Quaternionf sceneRotation = new Quaternionf()
                .rotationY((float) Math.toRadians(scene.sceneFacing));
        sceneRotation.transform(local);
        // The display orientation applies the local rotation first and then the scene facing, so
        // the block is oriented the same way as its moved center.
        Quaternionf worldRotation = new Quaternionf(rotation).premul(sceneRotation);
        // Visibility works by scale, with a 0.0001 floor so a hidden piece never has a zero-size
        // transform.
        float visible = Math.max(0.0001F, visibility);
        Vector3f scale = new Vector3f(part.sx() * visible, part.sy() * visible, part.sz() * visible);
        // A display draws its block from its origin out to the scale, so shifting it by minus half
        // the rotated scale centers the block on the entity position.
        Vector3f translation = worldRotation.transform(new Vector3f(scale).mul(-0.5F));
        display.method_48849(new class_4590(
                translation, worldRotation, scale, new Quaternionf()));
        entity.method_5814(scene.x + local.x, scene.y + local.y, scene.z + local.z);
        // Copying the new position into the previous-position fields makes the frame draw the prop
        // at its new spot, without sliding from where it was last frame.
        entity.field_6014 = entity.field_6038 = entity.method_23317();
        entity.field_6036 = entity.field_5971 = entity.method_23318();
        entity.field_5969 = entity.field_5989 = entity.method_23321();
    }

    static DeathBodyRig.Motion pose(DeathScene scene, int part) {
        float p = scene.progress();
        // Motion arguments are: detached false, offset, rotation, groundBlend -1 (no floor drop)
        // and alpha.
        if (p >= 0.490F) {
            // After the kill only parts from index 4 on stay visible.
            return new DeathBodyRig.Motion(false, 0, 0, 0, 0, 0, 0,
                    -1, part >= 4 ? 1 : 0);
        }
        // guard rises over 0.27 to 0.38 and falls away over 0.40 to 0.46. recoil builds over 0.41
        // to 0.48, just before the switch at 0.49.
        float guard = AnimationTimeline.smooth(AnimationTimeline.phase(p, 0.270F, 0.380F))
                * (1.0F - AnimationTimeline.smooth(AnimationTimeline.phase(p, 0.400F, 0.460F)));
        float recoil = AnimationTimeline.smooth(AnimationTimeline.phase(p, 0.410F, 0.480F));
        float alpha = p < 0.490F ? 1 : 0;
        // Parts 2 and 4 mirror the sideways roll of parts 3 and 5 and above.
        float side = part == 2 || part == 4 ? -1.0F : 1.0F;
        float x = 0;
        float y = 0;
        float z = 0;
        float xr = 0;
        float yr = 0;
        float zr = 0;
        if (part == 0) {
            y = 0.025F * recoil;
            xr = -0.22F * recoil;
        } else if (part == 1) {
            z = 0.035F * recoil;
            xr = 0.12F * recoil;
        } else if (part == 2 || part == 3) {
            // Parts 2 and 3 swing up to 0.32 rad in the guard and up to 1.15 rad more in the
            // recoil, and roll outward by side.
            xr = -0.32F * guard - 1.15F * recoil;
            zr = side * (0.16F * guard + 0.38F * recoil);
        } else {
            xr = side * 0.25F * recoil;
        }
        return new DeathBodyRig.Motion(false, x, y, z, xr, yr, zr, -1, alpha);
    }
}
