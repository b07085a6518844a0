/*
 * Drives the physics phase of five death animations: while the scripted pose plays, each tick
 * samples the six body parts into world-space frames. It switches to a jointed ragdoll when a part
 * sweeps into a block or entity, when a player clicks a part, when an outside impulse arrives, or
 * once the scene passes a per-animation handoff progress. Before the switch, pose returns catalog
 * poses; after it, pose maps each fragment's interpolated world state back to model space,
 * relative to the render centers captured at handoff. WHIRLPOOL never ragdolls: it is absorbed
 * near its end, hiding every part. A backwards jump in scene age clears all state so a replayed
 * scene starts fresh.
 */
package com.prirenex.deathanimation.client;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_265;
import net.minecraft.class_310;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_5603;
import net.minecraft.class_572;
import net.minecraft.class_630;
import net.minecraft.class_742;
import net.minecraft.class_897;
import net.minecraft.class_922;

import org.joml.Quaternionf;
import org.joml.Vector3f;

@Environment(EnvType.CLIENT)
final class AcrobaticRagdoll {
    /**
     * True only for the animations that have a ragdoll phase in this class.
     */
    static boolean supports(DeathAnimationConfig.Animation animation) {
        return animation == DeathAnimationConfig.Animation.BACKFLIP
                || animation == DeathAnimationConfig.Animation.STRETCH_SNAP
                || animation == DeathAnimationConfig.Animation.TORNADO
                || animation == DeathAnimationConfig.Animation.BAN_HAMMER
                || animation == DeathAnimationConfig.Animation.WHIRLPOOL;
    }

    /**
     * Scene progress at which the scripted pose hands over to physics; for example BAN_HAMMER
     * switches at 0.64, while BACKFLIP and STRETCH_SNAP use the 0.9 default.
     */
    private float handoffProgress() { return switch (scene.animation) { case TORNADO -> 0.98F; case BAN_HAMMER -> 0.64F; case WHIRLPOOL -> 0.99F; default -> 0.9F; }; }

    /**
     * True while a non-BACKFLIP animation has not reached its handoff; collisions, clicks and
     * impulses are ignored then so the scripted motion plays out, whereas BACKFLIP can be
     * interrupted from the start.
     */
    private boolean waitingForAuthoredFinish() { return scene.animation != DeathAnimationConfig.Animation.BACKFLIP && ragdoll == null && scene.progress() < handoffProgress(); }

    private final DeathScene scene;
    private JointedRagdoll ragdoll;
    private BodyFragment[] pieces;
    /**
     * Frame from the last pre-ragdoll tick, used for velocities and swept collision boxes; null
     * before the first capture.
     */
    private Frame previous;
    /**
     * previousAge detects rewinds; interruptedAtAge is the scene age when physics took over, -1
     * until then.
     */
    private float previousAge = -1, interruptedAtAge = -1;
    private boolean absorbed;
    /**
     * Model-space render centers of each part at handoff, subtracted in pose so ragdoll offsets
     * are relative to where each part was drawn.
     */
    private Vector3f[] ragdollFrameRenderCenter;

    AcrobaticRagdoll(DeathScene scene) { this.scene = scene; }
    boolean active() { return ragdoll != null || absorbed; }
    boolean absorbed() { return absorbed; }
    float interruptedAtAge() { return interruptedAtAge; }
    boolean sleeping() { return ragdoll != null && ragdoll.sleeping(); }
    List<BodyFragment> pieces() { return pieces == null || absorbed ? List.of() : List.of(pieces); }

    void tick(class_572<?> model) {
        // An age that drops by more than one tick, such as 40 followed by 12, means the scene
        // restarted.
        if (previousAge >= 0 && scene.age < previousAge - 1) reset();
        previousAge = scene.age;
        if (absorbed) return;
        if (scene.animation == DeathAnimationConfig.Animation.WHIRLPOOL) {
            if (scene.progress() >= 0.99F) absorb();
            return;
        }
        if (ragdoll != null) {
            // In the GUI preview, or with physics debris disabled, the flag passed is true and the
            // ground height is the scene's y instead of floorY.
            ragdoll.tick(scene.level, scene.gui || !DeathAnimationConfig.INSTANCE.physicsDebris, scene.gui ? scene.y : scene.floorY);
            return;
        }

        var now = capture(model);
        var collision = waitingForAuthoredFinish() ? null : detect(now);
        float progress = scene.progress();
        if (collision != null) {
            activate(model, now);
            // A near-zero impulse becomes the zero vector so the ragdoll still activates without a
            // kick.
            class_243 impulse = collision.impulse.method_1027() < 1.0E-8 ? class_243.field_1353 : collision.impulse;
            // The push is applied at the hit point measured from the struck piece's center.
            ragdoll.impulse(collision.part, impulse, collision.point.method_1020(pieces[collision.part].position));
        } else if (progress >= handoffProgress()) activate(model, now);
        // Kept for the next tick's velocity and sweep computation.
        previous = now;
    }

    /**
     * Casts the player's look ray up to 4.5 blocks at each part's box (the captured pose before
     * activation, fragment boxes after), keeps the nearest hit, and refuses it if a block lies in
     * front. It then activates the ragdoll if needed and pushes the hit part by 3.2 along the look
     * direction, returning whether the click was used.
     */
    boolean interact(class_742 player) {
        if (scene.animation == DeathAnimationConfig.Animation.WHIRLPOOL || scene.gui || absorbed || waitingForAuthoredFinish()) return false;
        class_572<?> model = model();
        if (model == null) return false;
        var now = ragdoll == null ? capture(model) : null;
        class_243 origin = player.method_33571();
        class_243 direction = player.method_5720().method_1029();
        int best = -1;
        double distance = 4.5;
        for (int part = 0; part < 6; part++) {
            class_238 box = ragdoll == null ? now.bounds[part] : pieces[part].bounds();
            // Boxes are grown by 0.035 so thin limbs are easier to hit.
            Double hit = ray(box.method_1014(0.035), origin, direction, 4.5);
            if (hit != null && hit < distance) {
                distance = hit;
                best = part;
            }
        }
        if (best < 0) return false;
        class_243 at = origin.method_1019(direction.method_1021(distance));
        var block = scene.level.method_17742(new class_3959(origin, at, class_3959.class_3960.field_17559, class_3959.class_242.field_1348, player));
        // A block hit nearer than the part, with a 1.0E-4 tolerance on squared distance, blocks
        // the click.
        if (block.method_17783() == class_239.class_240.field_1332 && block.method_17784().method_1025(origin) < at.method_1025(origin) - 1.0E-4) return false;
        if (ragdoll == null) activate(model, now);
        ragdoll.impulse(best, direction.method_1021(3.2), at.method_1020(pieces[best].position));
        return true;
    }

    /**
     * Before activation the ragdoll starts from the current pose and part 1 takes the push;
     * afterwards the piece whose center is nearest the point takes it.
     */
    void applyImpulse(class_243 impulse, class_243 at) {
        if (scene.animation == DeathAnimationConfig.Animation.WHIRLPOOL || absorbed || impulse == null || impulse.method_1027() < 1.0E-8 || waitingForAuthoredFinish()) return;
        class_572<?> model = model();
        if (model == null) return;
        int part = 1;
        if (ragdoll == null) activate(model, capture(model));
        else {
            double best = Double.POSITIVE_INFINITY;
            for (int i = 0; i < 6; i++) {
                double distance = pieces[i].position.method_1025(at);
                if (distance < best) { best = distance; part = i; }
            }
        }
        ragdoll.impulse(part, impulse, at.method_1020(pieces[part].position));
    }

    /**
     * Returns six per-part motions: all hidden after absorption, catalog poses before activation,
     * otherwise ragdoll state interpolated by the frame's partial tick.
     */
    DeathBodyRig.Motion[] pose(class_572<?> model) {
        if (absorbed) {
            var hidden = new DeathBodyRig.Motion[6];
            for (int i = 0; i < hidden.length; i++) hidden[i] = new DeathBodyRig.Motion(false, 0, 0, 0, 0, 0, 0, -1, 0);
            return hidden;
        }
        if (ragdoll == null) {
            var out = new DeathBodyRig.Motion[6];
            for (int i = 0; i < 6; i++) out[i] = AnimationCatalog.pose(scene, i);
            return out;
        }
        float partial = class_310.method_1551().method_61966().method_60637(false);
        var out = new DeathBodyRig.Motion[6];
        for (int i = 0; i < 6; i++) {
            // Position is blended from the last to the current tick, mapped to model space and
            // made relative to the handoff render center.
            class_243 p = pieces[i].previous.method_35590(pieces[i].position, partial);
            Vector3f local = toModel(p).sub(ragdollFrameRenderCenter[i]);
            // Rotations are blended as quaternions rather than Euler angles, so an angle wrapping
            // past ±π does not make the part spin the long way.
            Vector3f angle = new Quaternionf().rotationZYX(pieces[i].previousRotation.z, pieces[i].previousRotation.y, pieces[i].previousRotation.x)
                    .slerp(new Quaternionf().rotationZYX(pieces[i].rotation.z, pieces[i].rotation.y, pieces[i].rotation.x), partial)
                    .getEulerAnglesZYX(new Vector3f());
            out[i] = new DeathBodyRig.Motion(true, local.x, local.y, local.z, angle.x, angle.y, angle.z);
        }
        return out;
    }

    /**
     * After absorption, a 0.4-wide, 2.8-tall column below the whirlpool center; before activation,
     * a fixed 4x4x4 box around the scene; otherwise the union of all fragment boxes and that fixed
     * box, grown by 0.15.
     */
    class_238 bounds() {
        if (absorbed) return new class_238(scene.x + WhirlpoolMotion.centerX(scene) - .2, scene.floorY - 2.8, scene.z + WhirlpoolMotion.centerZ(scene) - .2, scene.x + WhirlpoolMotion.centerX(scene) + .2, scene.floorY, scene.z + WhirlpoolMotion.centerZ(scene) + .2);
        if (pieces == null) return new class_238(scene.x - 2, scene.y - 1, scene.z - 2, scene.x + 2, scene.y + 3, scene.z + 2);
        var box = pieces[0].bounds();
        for (int i = 1; i < 6; i++) box = box.method_991(pieces[i].bounds());
        return box.method_991(new class_238(scene.x - 2, scene.y - 1, scene.z - 2, scene.x + 2, scene.y + 3, scene.z + 2)).method_1014(.15);
    }

    /**
     * Builds six fragments from the captured frame, seeding position, velocity and rotation, then
     * links them through the captured anchors; does nothing once a ragdoll exists.
     */
    private void activate(class_572<?> model, Frame now) {
        if (ragdoll != null) return;
        interruptedAtAge = scene.age;
        pieces = new BodyFragment[6];
        ragdollFrameRenderCenter = now.renderCenters;
        for (int i = 0; i < 6; i++) {
            // Fragments face the avatar's yaw and use the 0.9375 scale also applied in worldPoint.
            pieces[i] = new BodyFragment(now.centers[i], now.velocities[i], new Vector3f(), new Vector3f(), now.geometry[i], (float) Math.toRadians(180.0F - scene.avatar.field_6283), 0.9375F);
            pieces[i].rotation.set(now.localRotations[i]);
            pieces[i].previousRotation.set(now.localRotations[i]);
        }
        ragdoll = new JointedRagdoll(pieces, now.anchors, 1, now.angularVelocities);
        if (scene.animation == DeathAnimationConfig.Animation.BAN_HAMMER) BanHammer.strike(scene, ragdoll);
    }

    /**
     * Evaluates the scripted pose of each part in world space: the pivot plus catalog offset,
     * turned by pivot rotation plus catalog rotation, is carried through facing, the root's scale
     * and the stage rotation. It also derives boxes, joint anchors relative to part 1, and
     * per-part linear and angular velocity from the previous frame.
     */
    private Frame capture(class_572<?> model) {
        var root = scene.root();
        // Stage rotation applies the root's yaw, then pitch, then roll.
        Quaternionf stage = new Quaternionf().rotationY((float) Math.toRadians(root.yaw())).rotateX((float) Math.toRadians(root.pitch())).rotateZ((float) Math.toRadians(root.roll()));
        Quaternionf facing = new Quaternionf().rotationY((float) Math.toRadians(180.0F - scene.avatar.field_6283));
        Quaternionf upright = new Quaternionf(facing).rotateZ((float) Math.PI);
        var geometry = new DeathBodyRig.Geometry[6];
        var centers = new class_243[6];
        var rotations = new Quaternionf[6];
        Vector3f[] localRotations = new Vector3f[6], renderCenters = new Vector3f[6];
        class_243[] pivots = new class_243[6];
        var bounds = new class_238[6];
        var motion = new DeathBodyRig.Motion[6];
        for (int i = 0; i < 6; i++) {
            var part = DeathBodyRig.Part.values()[i];
            var source = DeathBodyRig.part(model, part);
            var pivot = source.method_41921();
            geometry[i] = DeathBodyRig.geometry(source);
            motion[i] = AnimationCatalog.pose(scene, i);
            // Pivot coordinates are divided by 16 to turn model units into block units.
            renderCenters[i] = new Vector3f(pivot.comp_2997(), pivot.comp_2998(), pivot.comp_2999()).div(16).add(geometry[i].center());
            Quaternionf rotation = new Quaternionf().rotationZYX(pivot.comp_3002() + motion[i].zRot(), pivot.comp_3001() + motion[i].yRot(), pivot.comp_3000() + motion[i].xRot());
            Vector3f local = new Vector3f(geometry[i].center());
            rotation.transform(local).add(
                    pivot.comp_2997() / 16 + motion[i].x(),
                    pivot.comp_2998() / 16 + motion[i].y(),
                    pivot.comp_2999() / 16 + motion[i].z());
            // Same chain worldPoint applies: stage, facing, the half turn about Z that mirrors X
            // and flips Y, then the part's own rotation.
            Quaternionf global = new Quaternionf(stage).mul(facing).rotateZ((float) Math.PI).mul(rotation).normalize();
            // Rotation relative to the upright, facing-aligned base orientation.
            Quaternionf localRotation = new Quaternionf(upright).invert().mul(global).normalize();
            rotations[i] = global;
            localRotations[i] = localRotation.getEulerAnglesZYX(new Vector3f());
            centers[i] = worldPoint(local, root, facing, stage);
            Vector3f ownPivot = new Vector3f(
                    pivot.comp_2997() / 16 + motion[i].x(),
                    pivot.comp_2998() / 16 + motion[i].y(),
                    pivot.comp_2999() / 16 + motion[i].z());
            pivots[i] = worldPoint(ownPivot, root, facing, stage);
            bounds[i] = bounds(centers[i], geometry[i], global);
        }
        // Each joint is stored twice in body-local form, as the part's pivot seen from part 1 and
        // from the part itself, each undoing that body's rotation so the joint follows the pieces
        // as they turn; part 1 is the hub and gets no entry.
        Vector3f[][] anchors = new Vector3f[6][2];
        for (int i = 0; i < 6; i++) {
            if (i == 1) continue;
            class_243 first = pivots[i].method_1020(centers[1]);
            class_243 second = pivots[i].method_1020(centers[i]);
            anchors[i][0] = new Quaternionf(rotations[1]).conjugate().transform(new Vector3f((float) first.field_1352, (float) first.field_1351, (float) first.field_1350));
            anchors[i][1] = new Quaternionf(rotations[i]).conjugate().transform(new Vector3f((float) second.field_1352, (float) second.field_1351, (float) second.field_1350));
        }
        var velocities = new class_243[6];
        var angular = new class_243[6];
        // Inherited speed above 0.6 (squared 0.36) is clamped to 0.6 in the same direction, so a
        // speed of 1.0 becomes 0.6.
        class_243 inherited = scene.inheritedVelocity.method_1027() > 0.36 ? scene.inheritedVelocity.method_1029().method_1021(0.6) : scene.inheritedVelocity;
        for (int i = 0; i < 6; i++) {
            // Per-tick displacement since the last frame plus the inherited velocity; the first
            // frame uses only the inherited part.
            velocities[i] = previous == null ? inherited : centers[i].method_1020(previous.centers[i]).method_1019(inherited);
            angular[i] = previous == null ? class_243.field_1353 : angularVelocity(previous.rotations[i], rotations[i]);
        }
        return new Frame(geometry, centers, rotations, localRotations, renderCenters, pivots, bounds, velocities, angular, anchors);
    }

    /**
     * Sweeps each part's box from the last frame to this one, grown by 0.015, and returns the
     * first hit. Block boxes whose top is at most 0.035 above floorY are skipped so the floor does
     * not count; a block hit pushes opposite the part's motion with strength 2.4, or zero when its
     * squared speed is under 0.015.
     */
    private Collision detect(Frame now) {
        if (previous == null) return null;
        for (int part = 0; part < 6; part++) {
            class_238 swept = previous.bounds[part].method_991(now.bounds[part]).method_1014(0.015);
            for (class_265 shape : scene.level.method_20812(null, swept)) {
                for (class_238 obstacle : shape.method_1090()) {
                    if (obstacle.field_1325 <= scene.floorY + 0.035 || !obstacle.method_994(swept)) continue;
                    class_243 velocity = now.velocities[part];
                    return new Collision(part, now.centers[part], velocity.method_1027() < 0.015 ? class_243.field_1353 : velocity.method_1029().method_1021(-2.4));
                }
            }
            // GUI previews skip entity checks.
            if (scene.gui) continue;
            // Excludes the avatar, other death avatars, the death's source entity and scene props.
            for (class_1297 entity : scene.level.method_8390(class_1297.class, swept, other -> other != scene.avatar && !(other instanceof DeathAvatar) && other.method_5628() != scene.sourceId && !scene.props.contains(other))) {
                class_238 target = entity.method_5829();
                // Counts only if the part now overlaps the entity and either just began
                // overlapping, the entity moves faster than 0.08 per tick, or the part moved more
                // than 0.08 since the last frame.
                boolean entered = now.bounds[part].method_994(target) && (!previous.bounds[part].method_994(target)
                        || entity.method_18798().method_1027() > 0.0064
                        || now.centers[part].method_1025(previous.centers[part]) > 0.0064);
                if (!entered) continue;
                // Pushes from the entity's center toward the part, falling back to the reversed
                // part velocity and then +X when degenerate, scaled to 3.0.
                class_243 impulse = now.centers[part].method_1020(target.method_1005());
                if (impulse.method_1027() < 1.0E-6) impulse = now.velocities[part].method_1021(-1);
                if (impulse.method_1027() < 1.0E-6) impulse = new class_243(1, 0, 0);
                return new Collision(part, now.centers[part], impulse.method_1029().method_1021(3.0));
            }
        }
        return null;
    }

    /**
     * Mirrors X, flips Y about 1.501, scales by 0.9375, turns by facing, applies the root's
     * per-axis scale, rotates by stage about height pivotY, then offsets by scene and root
     * position.
     */
    private class_243 worldPoint(Vector3f model, DeathScene.Root root, Quaternionf facing, Quaternionf stage) {
        Vector3f v = new Vector3f(-model.x, 1.501F - model.y, model.z).mul(0.9375F);
        facing.transform(v);
        v.mul(root.sx(), root.sy(), root.sz());
        v.y -= root.pivotY();
        stage.transform(v);
        v.y += root.pivotY();
        return new class_243(scene.x + root.x() + v.x, scene.y + root.y() + v.y, scene.z + root.z() + v.z);
    }

    /**
     * Axis-aligned box around the part's vertices after rotation and 0.9375 scaling, placed at the
     * world center.
     */
    private class_238 bounds(class_243 center, DeathBodyRig.Geometry geometry, Quaternionf rotation) {
        Vector3f min = new Vector3f(Float.POSITIVE_INFINITY), max = new Vector3f(Float.NEGATIVE_INFINITY), v = new Vector3f();
        for (var corner : geometry.vertices()) {
            rotation.transform(corner, v).mul(0.9375F);
            min.min(v);
            max.max(v);
        }
        return new class_238(center.field_1352 + min.x, center.field_1351 + min.y, center.field_1350 + min.z, center.field_1352 + max.x, center.field_1351 + max.y, center.field_1350 + max.z);
    }

    /**
     * Delta rotation as an axis-angle vector; flipping to w ≥ 0 takes the shorter arc, and a delta
     * under 1.0E-7 gives zero. A 90° turn about Y gives about (0, 1.571, 0), which the cap reduces
     * to (0, 1.5, 0).
     */
    private class_243 angularVelocity(Quaternionf a, Quaternionf b) {
        Quaternionf d = new Quaternionf(b).mul(new Quaternionf(a).conjugate()).normalize();
        if (d.w < 0) d.set(-d.x, -d.y, -d.z, -d.w);
        double length = Math.sqrt(d.x * d.x + d.y * d.y + d.z * d.z);
        if (length < 1.0E-7) return class_243.field_1353;
        double angle = 2 * Math.atan2(length, Math.max(-1, Math.min(1, d.w)));
        double scale = angle / length;
        class_243 rate = new class_243(d.x * scale, d.y * scale, d.z * scale);
        // Cap the captured angular speed at 1.5.
        return rate.method_1027() > 2.25
                ? rate.method_1029().method_1021(1.5)
                : rate;
    }

    /**
     * Undoes the scene offset, the facing turn, the 0.9375 scale and the X and Y flips of
     * worldPoint.
     */
    private Vector3f toModel(class_243 world) {
        Vector3f local = new Vector3f((float) (world.field_1352 - scene.x), (float) (world.field_1351 - scene.y), (float) (world.field_1350 - scene.z));
        new Quaternionf().rotationY((float) Math.toRadians(scene.avatar.field_6283 - 180.0F)).transform(local);
        return new Vector3f(-local.x / 0.9375F, 1.501F - local.y / 0.9375F, local.z / 0.9375F);
    }

    /**
     * Returns the avatar renderer's model only when it has the expected type, else null, which
     * makes interact and applyImpulse do nothing.
     */
    private class_572<?> model() {
        class_897<? super DeathAvatar, ?> r = class_310.method_1551().method_1561().method_3953(scene.avatar);
        return r instanceof class_922<?, ?, ?> l && l.method_4038() instanceof class_572<?> m ? m : null;
    }

    /**
     * absorb keeps interruptedAtAge; reset also clears it and the absorbed flag.
     */
    private void absorb() { absorbed = true; ragdoll = null; pieces = null; previous = null; ragdollFrameRenderCenter = null; }
    private void reset() { ragdoll = null; pieces = null; previous = null; ragdollFrameRenderCenter = null; interruptedAtAge = -1; absorbed = false; }
    /**
     * A hit part index, the world point of the hit and the impulse to apply there.
     */
    @Environment(EnvType.CLIENT)
    private record Collision(int part, class_243 point, class_243 impulse) {}
    /**
     * Snapshot of the scripted pose for one tick; every array is indexed by part 0 to 5.
     */
    @Environment(EnvType.CLIENT)
    private record Frame(DeathBodyRig.Geometry[] geometry, class_243[] centers, Quaternionf[] rotations, Vector3f[] localRotations, Vector3f[] renderCenters, class_243[] pivots, class_238[] bounds, class_243[] velocities, class_243[] angularVelocities, Vector3f[][] anchors) {}

    /**
     * Slab test giving the distance along d where the ray enters b, clamped to [0, max], or null
     * on a miss; an origin inside the box gives 0. An axis with near-zero direction misses unless
     * the origin lies inside that slab.
     */
    private static Double ray(class_238 b, class_243 o, class_243 d, double max) {
        double near = 0, far = max;
        double[] start = {o.field_1352, o.field_1351, o.field_1350}, dir = {d.field_1352, d.field_1351, d.field_1350}, min = {b.field_1323, b.field_1322, b.field_1321}, max3 = {b.field_1320, b.field_1325, b.field_1324};
        for (int i = 0; i < 3; i++) {
            if (Math.abs(dir[i]) < 1.0E-9) {
                if (start[i] < min[i] || start[i] > max3[i]) return null;
                continue;
            }
            double a = (min[i] - start[i]) / dir[i], c = (max3[i] - start[i]) / dir[i];
            if (a > c) { double t = a; a = c; c = t; }
            near = Math.max(near, a);
            far = Math.min(far, c);
            if (near > far) return null;
        }
        return near;
    }
}
