/*
 * Computes where the avatar's posed body vertices land in scene space, and uses the lowest of them
 * to stop stunt animations from sinking through the floor. The private posedVertices walk passes
 * every vertex, or the vertices of one part, to a callback. minimumY and partCenter reduce that
 * stream to a single value. adjust combines minimumY with the catalog's stunt list to raise the
 * root and ease it onto the floor as each landing finishes. Every result depends on the client
 * renderer for the avatar having the model type that posedVertices checks for.
 */
package com.prirenex.deathanimation.client;

import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_5603;
import net.minecraft.class_572;
import net.minecraft.class_630;
import net.minecraft.class_897;
import net.minecraft.class_922;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Client-only solver that keeps stunt poses resting on the floor. */
@Environment(EnvType.CLIENT)
public final class Acrobatics {
    private Acrobatics() {
    }

    /**
     * A style qualifies only if the catalog knows it and its recipe has a non-null, non-empty
     * stunt list; otherwise adjust hands the raw root back untouched.
     */
    public static boolean supports(DeathAnimationConfig.Animation style) {
        return AnimationCatalog.contains(style) && AnimationCatalog.recipe(style).stunts() != null
                && !AnimationCatalog.recipe(style).stunts().isEmpty();
    }

    /**
     * Returns a copy of raw with two changes: y is never lower than the floor-contact height, and
     * pivotY is taken from the stunts. x, z, the angles and the scales are carried over as they
     * are.
     */
    static DeathScene.Root adjust(DeathScene scene, DeathScene.Root raw) {
        if (!supports(scene.animation)) {
            return raw;
        }
        float p = scene.progress();
        float blend = 0.0F;
        // 0.88 is used when no stunt sets a pivot. The assignment runs before the start check, so
        // the last stunt in the list with a pivotY wins, even one that has not started yet.
        float pivot = 0.88F;
        for (AnimationCatalog.Stunt stunt : AnimationCatalog.recipe(scene.animation).stunts()) {
            if (stunt.pivotY() != null) {
                pivot = stunt.pivotY();
            }
            if (p < stunt.start()) {
                continue;
            }
            float local = AnimationTimeline.phase(p, stunt.start(), stunt.end());
            // Only landing stunts pull the body down, and only over the last 30% of their local
            // phase. With several landings, the strongest blend is kept.
            if (stunt.land()) {
                blend = Math.max(blend, AnimationTimeline.smooth(AnimationTimeline.phase(local, 0.7F, 1.0F)));
            }
        }
        DeathScene.Root pose = new DeathScene.Root(raw.x(), raw.y(), raw.z(), raw.pitch(), raw.yaw(), raw.roll(),
                raw.sx(), raw.sy(), raw.sz(), pivot);
        float bottom = minimumY(scene, pose);
        // bottom is the lowest vertex measured from root y, so a root y equal to contact leaves
        // that vertex 0.012 above the floor.
        float contact = (float) (scene.floorY - scene.y) + 0.012F - bottom;
        // The result is a lerp from raw y toward contact, but never below contact. With raw y 0.5,
        // contact 0.1 and blend 0.5 it gives 0.3. With raw y -0.2 it is lifted to 0.1 whatever the
        // blend.
        float y = Math.max(contact, raw.y() + (contact - raw.y()) * blend);
        return new DeathScene.Root(raw.x(), y, raw.z(), raw.pitch(), raw.yaw(), raw.roll(),
                raw.sx(), raw.sy(), raw.sz(), pivot);
    }

    /** Lowest posed body vertex relative to the root y, in blocks. */
    public static float minimumY(DeathScene scene, DeathScene.Root root) {
        // A one-element array lets the lambda update the running minimum.
        float[] bottom = {Float.POSITIVE_INFINITY};
        posedVertices(scene, root, point -> bottom[0] = Math.min(bottom[0], point.y));
        // If no vertex was produced, for example because the renderer check failed, the result is
        // 0 rather than infinity.
        return Float.isFinite(bottom[0]) ? bottom[0] - root.y() : 0.0F;
    }

    public static void posedVertices(DeathScene scene, DeathScene.Root root, Consumer<Vector3f> output) {
        posedVertices(scene, root, -1, output);
    }

    /**
     * Averages one part's posed vertices under the scene's current root. If that part yields no
     * vertices, it falls back to (0, 1.5, 0).
     */
    public static Vector3f partCenter(DeathScene scene, int index) {
        Vector3f center = new Vector3f();
        int[] count = {0};
        posedVertices(scene, scene.root(), index, point -> {
            center.add(point);
            count[0]++;
        });
        return count[0] == 0 ? new Vector3f(0.0F, 1.5F, 0.0F) : center.div(count[0]);
    }

    /**
     * onlyPart -1 walks every part. A part index restricts the walk to that part and also includes
     * it when it is nearly transparent.
     */
    private static void posedVertices(DeathScene scene, DeathScene.Root root, int onlyPart, Consumer<Vector3f> output) {
        class_897<? super DeathAvatar, ?> untyped =
                class_310.method_1551().method_1561().method_3953(scene.avatar);
        // With an unexpected renderer or model type, nothing is emitted, so callers see their
        // empty-input fallbacks.
        if (!(untyped instanceof class_922<?, ?, ?> renderer)
                || !(renderer.method_4038() instanceof class_572<?> model)) {
            return;
        }
        DeathBodyRig.Motion[] motions = scene.rig(model);
        // facing turns model space by the avatar's field_6283 angle. body applies the root's yaw,
        // then pitch, then roll.
        Quaternionf facing = new Quaternionf().rotationY((float) Math.toRadians(180.0F - scene.avatar.field_6283));
        Quaternionf body = new Quaternionf().rotationY((float) Math.toRadians(root.yaw()))
                .rotateX((float) Math.toRadians(root.pitch()))
                .rotateZ((float) Math.toRadians(root.roll()));
        for (DeathBodyRig.Part part : DeathBodyRig.Part.values()) {
            if (onlyPart >= 0 && part.ordinal() != onlyPart) {
                continue;
            }
            class_630 bone = DeathBodyRig.part(model, part);
            class_5603 initial = bone.method_41921();
            DeathBodyRig.Geometry geometry = DeathBodyRig.geometry(bone);
            Vector3f center = geometry.center();
            DeathBodyRig.Motion motion = motions[part.ordinal()];
            // When all parts are walked, parts faded below 0.01 alpha are left out, so they cannot
            // set the floor contact.
            if (motion.alpha() < 0.01F && onlyPart < 0) {
                continue;
            }
            Quaternionf rotation = new Quaternionf()
                    .rotationZYX(initial.comp_3002() + motion.zRot(), initial.comp_3001() + motion.yRot(),
                            initial.comp_3000() + motion.xRot());
            float offsetY = motion.y();
            // A detached part with groundBlend of 0 or more is pulled toward the drop that rests
            // its rotated bottom on the model-space floor at 1.501. The min keeps it from being
            // pushed past that floor.
            if (motion.detached() && motion.groundBlend() >= 0.0F) {
                float drop = (1.501F - initial.comp_2998() / 16.0F) - center.y - geometry.bottom(rotation);
                offsetY = Math.min(offsetY + drop * motion.groundBlend(), drop);
            }
            for (Vector3f vertex : geometry.vertices()) {
                Vector3f local = new Vector3f(vertex);
                if (scene.animation == DeathAnimationConfig.Animation.FULL_1338_PLAYER_DEFLATE) {
                    local.mul(motion.scaleX(), motion.scaleY(), motion.scaleZ());
                }
                // A detached part spins about its own geometry center. An attached part rotates
                // about the bone pivot, because the center is added before the rotation.
                Vector3f point = motion.detached()
                        ? rotation.transform(local).add(center)
                        : rotation.transform(local.add(center));
                // Bone pivots are in sixteenths of a block, hence the division by 16.
                point.add(initial.comp_2997() / 16.0F + motion.x(),
                        initial.comp_2998() / 16.0F + offsetY,
                        initial.comp_2999() / 16.0F + motion.z());
                // Converts model space to blocks: x is mirrored, y is flipped around the 1.501
                // floor line, and everything is scaled by 0.9375.
                point.set(-point.x * 0.9375F, (1.501F - point.y) * 0.9375F, point.z * 0.9375F);
                facing.transform(point);
                point.mul(root.sx(), root.sy(), root.sz());
                // Shifting by pivotY before the body rotation and restoring it afterwards makes
                // the pitch, yaw and roll turn about that height instead of the feet.
                point.y -= root.pivotY();
                body.transform(point);
                point.y += root.pivotY();
                point.add(root.x(), root.y(), root.z());
                output.accept(point);
            }
        }
    }
}
