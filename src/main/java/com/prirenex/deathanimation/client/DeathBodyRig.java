/*
 * Keeps at most one death pose per render thread for a humanoid model and builds those poses.
 * prepareForRender first clears the old pose, then installs a rig from a player actor binding or,
 * failing that, from a death scene. beginGoryExplosion and beginBurn turn a progress value into
 * six per-part Motion values and install them through setPose. activeFor hands the Pose only to
 * the model it was made for, and clear restores the skin layers before dropping it. geometry
 * caches, per part tree, a centred vertex cloud that Geometry.bottom uses to find how far a
 * rotated part reaches in y.
 */
package com.prirenex.deathanimation.client;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10042;
import net.minecraft.class_10055;
import net.minecraft.class_3532;
import net.minecraft.class_3879;
import net.minecraft.class_4587;
import net.minecraft.class_5603;
import net.minecraft.class_572;
import net.minecraft.class_591;
import net.minecraft.class_630;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Holds the death pose applied to a humanoid model while it is rendered on the current thread.
 */
@Environment(EnvType.CLIENT)
public final class DeathBodyRig {
    /**
     * Only one pose per thread: setPose replaces it and clear removes it.
     */
    private static final ThreadLocal<Pose> ACTIVE = new ThreadLocal<>();
    /**
     * Weak keys let cached geometry go away once its part tree is no longer referenced elsewhere.
     */
    private static final Map<class_630, Geometry> GEOMETRY = new WeakHashMap<>();

    private DeathBodyRig() {
    }

    /**
     * Layers are restored before remove, because after remove the snapshot held by the pose can no
     * longer be reached.
     */
    public static void clear() {
        Pose pose = ACTIVE.get();
        if (pose != null) {
            pose.restoreLayers();
        }
        ACTIVE.remove();
        Kamehameha.clear();
    }

    public static Pose activeFor(Object model) {
        Pose pose = ACTIVE.get();
        // The identity check means a pose installed for one model is never returned for another
        // model drawn on the same thread.
        return pose != null && pose.model == model ? pose : null;
    }

    /**
     * Clears any previous pose and installs the rig of the player actor or death scene
     * bound to the render state, if there is one.
     */
    public static void prepareForRender(class_3879<?> model, Object renderState) {
        // Clearing first means a state with no actor and no scene leaves no pose behind from an
        // earlier render.
        clear();
        if (!(model instanceof class_572<?> body) || !(renderState instanceof class_10042 humanoid)) return;

        // An actor binding wins over a death scene; the scene lookup runs only when there is no
        // binding.
        PlayerActors.Binding actor = PlayerActors.forState(humanoid);
        if (actor != null) {
            Pose pose = setPose(model, PlayerActors.rig(actor), actor.scene());
            // This key may later be replaced in prepareLayers when the scene has a laser grid.
            if ("nested-player".equals(actor.cue().actor())) pose.renderKey = actor;
            if (renderState instanceof class_10055 player) pose.skinState = player;
            Kamehameha.prepare(model, actor.scene(), actor);
            return;
        }

        DeathScene scene = DeathEffectController.sceneFor(humanoid);
        if (scene == null) return;
        Pose pose = setPose(model, scene.rig(body), scene);
        if (renderState instanceof class_10055 player) pose.skinState = player;
        Kamehameha.prepare(model, scene, null);
    }

    public static void beginGoryExplosion(class_3879<?> model, float progress) {
        // Every slot starts as an attached zero motion, so parts whose start has not been reached
        // keep their normal pose.
        Motion[] parts = new Motion[Part.values().length];
        for (Part part : Part.values()) parts[part.ordinal()] = new Motion(false, 0f, 0f, 0f, 0f, 0f, 0f);

        // All six parts share start 0.08, so they fly at once; the numbers are the final x and z
        // offsets and the three final rotations.
        goryPart(parts, Part.HEAD, progress, 0.08f, 0.35f, -1.0f, 0.35f, -0.22f, 0.38f);
        goryPart(parts, Part.TORSO, progress, 0.08f, -0.15f, 0.3f, 1.57f, 0.35f, -0.1f);
        goryPart(parts, Part.LEFT_ARM, progress, 0.08f, -1.2f, 0.6f, -0.3f, -0.3f, -1.57f);
        goryPart(parts, Part.RIGHT_ARM, progress, 0.08f, 1.2f, -0.55f, 0.3f, 0.25f, 1.57f);
        goryPart(parts, Part.LEFT_LEG, progress, 0.08f, -0.7f, -0.95f, 1.57f, -0.42f, -0.15f);
        goryPart(parts, Part.RIGHT_LEG, progress, 0.08f, 0.7f, 1.0f, -1.57f, 0.4f, 0.15f);
        setPose(model, parts);
    }

    private static void goryPart(
        Motion[] parts, Part part, float progress, float start,
        float x, float z, float xRotation, float yRotation, float zRotation
    ) {
        // Local flight progress over a window of 0.58; for example progress 0.37 gives (0.37 -
        // 0.08) / 0.58 = 0.5, and the flight ends at progress 0.66.
        float local = class_3532.method_15363((progress - start) / 0.58f, 0.0f, 1.0f);
        if (local <= 0.0f) return;
        // Parabolic arc that peaks halfway through the flight.
        float arc = -3.5f * local * (1.0f - local);
        // Extra tumble that fades out as the part lands.
        float spin = 1.0f - local;
        parts[part.ordinal()] = new Motion(
            true, x * local, arc, z * local,
            xRotation * local + spin * 1.35f * (float) Math.sin(local * Math.PI * 3.0),
            yRotation * local + spin * 1.15f * (float) Math.sin(local * Math.PI * 2.0),
            zRotation * local + spin * 1.25f * (float) Math.sin(local * Math.PI * 2.5),
            local * local
        );
    }

    public static void beginBurn(class_3879<?> model, float progress) {
        Motion[] parts = new Motion[Part.values().length];
        for (Part part : Part.values()) parts[part.ordinal()] = new Motion(false, 0f, 0f, 0f, 0f, 0f, 0f);
        // Starts step by 0.09 and each window lasts 0.16, so arms, legs, head and torso overlap;
        // the torso finishes at 0.91.
        burnPart(parts, Part.LEFT_ARM, progress, 0.30f, 0.8f, -0.25f, 0.10f, 0.10f, -1.57f);
        burnPart(parts, Part.RIGHT_ARM, progress, 0.39f, -0.8f, 0.25f, -0.10f, -0.10f, 1.57f);
        burnPart(parts, Part.LEFT_LEG, progress, 0.48f, 0.55f, 0.85f, 1.57f, 0.15f, -0.10f);
        burnPart(parts, Part.RIGHT_LEG, progress, 0.57f, -0.55f, -0.85f, -1.57f, -0.15f, 0.10f);
        burnPart(parts, Part.HEAD, progress, 0.66f, -0.15f, -1.30f, 0.20f, 0.20f, 0.10f);
        burnPart(parts, Part.TORSO, progress, 0.75f, 0.0f, 0.08f, 1.57f, -0.15f, 0.05f);
        setPose(model, parts);
    }

    private static void burnPart(
        Motion[] parts, Part part, float progress, float start,
        float x, float z, float xRotation, float yRotation, float zRotation
    ) {
        // Each burning part moves over a window of only 0.16 progress.
        float local = class_3532.method_15363((progress - start) / 0.16f, 0.0f, 1.0f);
        if (local <= 0.0f) {
            return;
        }
        // Smoothstep easing: local 0.25 gives 0.0625 * 2.5 = 0.15625 and local 0.5 gives 0.5.
        float eased = local * local * (3.0f - 2.0f * local);
        // Unlike the explosion there is no arc, so y stays 0, and ground blend uses raw local
        // rather than the eased value.
        parts[part.ordinal()] = new Motion(
            true,
            x * eased,
            0f,
            z * eased,
            xRotation * eased,
            yRotation * eased,
            zRotation * eased,
            local * local
        );
    }

    public static void setPose(class_3879<?> model, Motion[] parts) {
        setPose(model, parts, null);
    }

    public static Pose setPose(class_3879<?> model, Motion[] parts, DeathScene scene) {
        // One motion per Part is required, read by ordinal.
        if (parts.length != Part.values().length) {
            throw new IllegalArgumentException("A death rig pose needs six body parts");
        }
        // The array is cloned, so later writes to the caller's array do not change the installed
        // pose.
        Pose pose = new Pose(model, parts.clone(), scene);
        ACTIVE.set(pose);
        return pose;
    }

    /**
     * The exhaustive switch maps each Part to one model field and needs no default.
     */
    public static class_630 part(class_572<?> model, Part part) {
        return switch (part) {
            case HEAD -> model.field_3398;
            case TORSO -> model.field_3391;
            case LEFT_ARM -> model.field_27433;
            case RIGHT_ARM -> model.field_3401;
            case LEFT_LEG -> model.field_3397;
            case RIGHT_LEG -> model.field_3392;
        };
    }

    @Environment(EnvType.CLIENT)
    public enum Part {
        HEAD,
        TORSO,
        LEFT_ARM,
        RIGHT_ARM,
        LEFT_LEG,
        RIGHT_LEG
    }

    @Environment(EnvType.CLIENT)
    public record Motion(
        boolean detached,
        float x,
        float y,
        float z,
        float xRot,
        float yRot,
        float zRot,
        float groundBlend,
        float alpha,
        float scaleX,
        float scaleY,
        float scaleZ
    ) {
        public Motion(
            boolean detached, float x, float y, float z,
            float xRot, float yRot, float zRot, float groundBlend, float alpha
        ) {
            this(detached, x, y, z, xRot, yRot, zRot, groundBlend, alpha, 1f, 1f, 1f);
        }

        public Motion(
            boolean detached, float x, float y, float z,
            float xRot, float yRot, float zRot, float groundBlend
        ) {
            this(detached, x, y, z, xRot, yRot, zRot, groundBlend, 1f, 1f, 1f, 1f);
        }

        public Motion(
            boolean detached, float x, float y, float z,
            float xRot, float yRot, float zRot
        ) {
            // -1 lies outside the 0 to 1 range that local squared gives the explosion and burn
            // parts.
            this(detached, x, y, z, xRot, yRot, zRot, -1f);
        }

        public Motion(float x, float y, float z, float xRot, float yRot, float zRot) {
            this(true, x, y, z, xRot, yRot, zRot);
        }
    }

    public static Geometry geometry(class_630 part) {
        // Built once per root, so the vertices always come from the initial pose, not from the
        // live animation.
        return GEOMETRY.computeIfAbsent(part, root -> {
            IdentityHashMap<class_630, class_5603> previous = new IdentityHashMap<>();
            IdentityHashMap<class_630, Boolean> visibility = new IdentityHashMap<>();
            ArrayList<Vector3f> vertices = new ArrayList<>();
            try {
                // Reset every part of the tree to its initial pose and make it visible
                // while collecting vertices; the finally block puts the live state back.
                root.method_32088().forEach(bone -> {
                    // Transform and visibility are saved for every bone, so the finally block can
                    // put them back even if the walk throws.
                    previous.put(bone, bone.method_32084());
                    visibility.put(bone, bone.field_3665);
                    bone.method_32085(bone.method_41921());
                    bone.field_3665 = true;
                });
                root.method_2851(0f, 0f, 0f);
                root.method_33425(0f, 0f, 0f);
                // Each emitted point is copied into a new vector under a fresh pose stack.
                root.method_72152(new class_4587(), point -> vertices.add(new Vector3f(point.x(), point.y(), point.z())));
            } finally {
                previous.forEach(class_630::method_32085);
                visibility.forEach((bone, visible) -> bone.field_3665 = visible);
            }
            // Bounds start at plus and minus infinity, so the first vertex sets both.
            Vector3f minimum = new Vector3f(Float.POSITIVE_INFINITY);
            Vector3f maximum = new Vector3f(Float.NEGATIVE_INFINITY);
            for (Vector3f vertex : vertices) {
                minimum.min(vertex);
                maximum.max(vertex);
            }
            // The centre is the middle of the bounding box, not the vertex average; with no
            // vertices it is zero rather than infinite.
            Vector3f center = vertices.isEmpty() ? new Vector3f() : minimum.add(maximum).mul(0.5f);
            for (Vector3f vertex : vertices) vertex.sub(center);
            return new Geometry(center, vertices.toArray(Vector3f[]::new));
        });
    }

    @Environment(EnvType.CLIENT)
    public record Geometry(Vector3f center, Vector3f[] vertices) {
        /**
         * Returns a copy, so callers cannot shift the cached centre.
         */
        public Vector3f center() {
            return new Vector3f(center);
        }

        /**
         * Returns the largest y of the rotated vertices relative to the center, or 0 when there are none.
         */
        public float bottom(Quaternionf rotation) {
            return bottom(rotation, 1.0f, 1.0f, 1.0f);
        }

        /**
         * Scale is applied before rotation; a part with no vertices leaves the result at negative
         * infinity, which is reported as 0.
         */
        public float bottom(Quaternionf rotation, float scaleX, float scaleY, float scaleZ) {
            float result = Float.NEGATIVE_INFINITY;
            Vector3f scratch = new Vector3f();
            for (Vector3f vertex : vertices) {
                scratch.set(vertex.x * scaleX, vertex.y * scaleY, vertex.z * scaleZ);
                rotation.transform(scratch, scratch);
                result = Math.max(result, scratch.y);
            }
            return Float.isFinite(result) ? result : 0.0f;
        }
    }

    @Environment(EnvType.CLIENT)
    public static final class Pose {
        private final class_3879<?> model;
        private final Motion[] parts;
        private final DeathScene scene;
        /**
         * Set from a nested-player binding or from the laser grid's prepare call.
         */
        private Object renderKey;
        private class_10055 skinState;
        private PlayerSkinLayers.Snapshot skinLayers;
        /**
         * Each slot stays null until saveOriginal is called for that part.
         */
        private final PartState[] originals = new PartState[Part.values().length];

        private Pose(class_3879<?> model, Motion[] parts, DeathScene scene) {
            this.model = model;
            this.parts = parts;
            this.scene = scene;
        }

        public DeathScene scene() {
            return scene;
        }

        public Object renderKey() {
            return renderKey;
        }

        /**
         * A skin snapshot is taken only when a player state was bound and the model is a
         * class_591.
         */
        public void prepareLayers(class_572<?> model) {
            if (skinState != null && model instanceof class_591 player) {
                this.skinLayers = PlayerSkinLayers.prepare(player, skinState);
            }
            if (scene != null && scene.laserGrid() != null) {
                this.renderKey = scene.laserGrid().prepare(model);
            }
        }

        /**
         * Nulling the snapshot keeps a second clear from restoring it twice.
         */
        public void restoreLayers() {
            if (skinLayers != null) {
                skinLayers.restore();
                skinLayers = null;
            }
        }

        public Motion motion(Part part) {
            return parts[part.ordinal()];
        }

        public PartState original(Part part) {
            return originals[part.ordinal()];
        }

        public void saveOriginal(Part part, class_630 modelPart) {
            // Captures the part's three offsets, three rotations and visibility, so they can be
            // put back after the death pose.
            originals[part.ordinal()] = new PartState(
                modelPart.field_3657,
                modelPart.field_3656,
                modelPart.field_3655,
                modelPart.field_3654,
                modelPart.field_3675,
                modelPart.field_3674,
                modelPart.field_3665
            );
        }
    }

    @Environment(EnvType.CLIENT)
    public record PartState(
        float x,
        float y,
        float z,
        float xRot,
        float yRot,
        float zRot,
        boolean visible
    ) {
    }
}
