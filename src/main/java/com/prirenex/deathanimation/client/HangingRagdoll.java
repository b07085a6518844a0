/*
 * Simulates a body hanging upside down by its head from a cord beside a row of four balls on
 * cords, and feeds the result to rendering. reset() lays out the six body pieces and four balls,
 * then builds a JointedRagdoll over the pieces and passes it this instance, whose predict,
 * project, solveVelocity, closeAttachment, reconstruct and canRest methods supply ball damping,
 * cord constraints, collisions and a rest test. ensure() advances whole ticks and keeps the last
 * two captured frames. sample() blends those frames at render time and re-snaps the cord ends, and
 * pose() and animateProp() turn the sample into part motions and prop transforms.
 */
package com.prirenex.deathanimation.client;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_4590;
import net.minecraft.class_572;
import net.minecraft.class_8113;

import org.joml.Quaternionf;
import org.joml.Vector3f;

@Environment(EnvType.CLIENT)
public final class HangingRagdoll {
    // Cradle geometry in scene-local units; local points are mapped to world
    // space through world().
    private static final float SCALE = 0.9375f;
    /**
     * Head cord pin, scene-local; it is 0.52 left of the first ball pin at x -0.28 and at the same
     * height of 3.6.
     */
    private static final class_243 CRADLE_PIN = new class_243(-0.8, 3.6, 0.0);
    /**
     * CORD is the length of every cord, from pin to crown or ball top; BALL_HALF is the half size
     * of each ball cube.
     */
    private static final double CORD = 0.85, BALL_HALF = 0.24;

    private final DeathScene scene;
    private final Quaternionf facing;
    /**
     * Indexed by DeathBodyRig.Part ordinal: pivots are the part roots divided by 16, and centers
     * are those pivots plus the geometry center.
     */
    private final Vector3f[] centers = new Vector3f[6], pivots = new Vector3f[6];
    private final DeathBodyRig.Geometry[] geometry = new DeathBodyRig.Geometry[6];
    private final BodyFragment[] pieces = new BodyFragment[6];
    /**
     * Balls occupy indices 6 to 9 of every Frame and Sample, after the six body pieces.
     */
    private final JointedRagdoll.Rigid[] balls = new JointedRagdoll.Rigid[4];
    /**
     * Collisions recorded during the position pass; predict clears them, and solveVelocity applies
     * restitution to them.
     */
    private final List<Impact> contacts = new ArrayList<>();

    private JointedRagdoll solver;
    /**
     * Only the last two simulated ticks are kept, so a sample can interpolate just within the
     * interval from simulated - 1 to simulated.
     */
    private Frame previous, current;
    private Sample sampled;
    /**
     * NaN means there is no cached sample, because NaN never equals renderTime in sample().
     */
    private float sampledTime = Float.NaN;
    private int simulated;
    /**
     * Starting lastSound at -100 lets the first qualifying impact pass the 6-unit spacing check at
     * once.
     */
    private double time, lastSound = -100;
    /**
     * World position of the crown at release, with the head cord swung 0.65 rad off vertical.
     */
    private class_243 headTarget;
    private class_243 headVelocity = class_243.field_1353;
    private SoundImpact pendingSound;

    public static boolean supports(DeathAnimationConfig.Animation animation) {
        return false;
    }

    HangingRagdoll(DeathScene scene, class_572<?> model) {
        this.scene = scene;
        facing = new Quaternionf().rotationY((float) Math.toRadians(scene.sceneFacing));
        for (var slot: DeathBodyRig.Part.values()) {
            int index = slot.ordinal();
            var part = DeathBodyRig.part(model, slot);
            var root = part.method_41921();
            geometry[index] = DeathBodyRig.geometry(part);
            pivots[index] = new Vector3f(
                    root.comp_2997(), root.comp_2998(), root.comp_2999()
            ).div(16f);
            centers[index] = new Vector3f(pivots[index]).add(geometry[index].center());
        }
        // reset() reads centers and geometry, so it must run after the loop has filled every slot.
        reset();
    }

    private class_243 world(class_243 local) {
        return JointedRagdoll.rotate(facing, local).method_1031(scene.x, scene.floorY, scene.z);
    }

    private class_243 ballPin(int index) {
        // Ball pin x values are -0.28, 0.24, 0.76 and 1.28; the 0.52 spacing is two half sizes
        // (0.48) plus a 0.04 gap.
        return world(new class_243(-0.28 + index * 0.52, 3.6, 0.0));
    }

    // Top of the head in the head's local frame, where the neck cord attaches.
    private Vector3f crown() {
        return new Vector3f(0, -pieces[0].halfExtents().y, 0);
    }

    private static Vector3f ballTop() {
        return new Vector3f(0, (float) BALL_HALF, 0);
    }

    // Places the body upside down with its crown at the end of the cradle cord
    // and hangs each ball below its own pin.
    private void reset() {
        simulated = 0;
        time = 0;
        pendingSound = null;
        lastSound = -100;
        contacts.clear();
        sampled = null;
        sampledTime = Float.NaN;

        Quaternionf source = new Quaternionf(facing);
        // Head center in scene-local space: x is negated, y is measured down from 1.501, and all
        // three are scaled by SCALE, the same mapping the loop below uses for every part.
        Vector3f neutralCenter = new Vector3f(
                -centers[0].x * SCALE,
                (1.501f - centers[0].y) * SCALE,
                centers[0].z * SCALE
        );
        // The largest absolute vertex y, scaled, is used as the distance from the head center to
        // its crown.
        float halfHeight = 0f;
        for (var vertex: geometry[0].vertices()) {
            halfHeight = Math.max(halfHeight, Math.abs(vertex.y) * SCALE);
        }
        class_243 neutralCrown = new class_243(
                neutralCenter.x, neutralCenter.y + halfHeight, neutralCenter.z
        );
        // Worked example: sin 0.65 ≈ 0.605 and cos 0.65 ≈ 0.796, so with CORD 0.85 the crown sits
        // near (-1.314, 2.923, 0), about 0.51 left of and 0.68 below the pin.
        class_243 settledCrown = CRADLE_PIN.method_1031(
                -Math.sin(0.65) * CORD,
                -Math.cos(0.65) * CORD,
                0
        );
        headTarget = world(settledCrown);

        for (int index = 0; index < 6; ++index) {
            class_243 local = new class_243(
                    -centers[index].x * SCALE,
                    (1.501 - centers[index].y) * SCALE,
                    centers[index].z * SCALE
            );
            // Each piece is offset from the neutral crown, so after rotation by facing the crown
            // lands exactly on headTarget.
            class_243 position = headTarget
                    .method_1019(JointedRagdoll.rotate(source, local.method_1020(neutralCrown)));
            pieces[index] = new BodyFragment(
                    position, class_243.field_1353, new Vector3f(), new Vector3f(),
                    geometry[index], 0f, SCALE
            );
            // Parts hang head down, flipped half a turn around Z.
            pieces[index].worldRotation(new Quaternionf(source).rotateZ((float) Math.PI));
            // Matching previous and current rotation means the first tick starts with no spin
            // carried over from the setup.
            pieces[index].previousRotation.set(pieces[index].rotation);
        }
        for (int index = 0; index < 4; ++index) {
            class_243 top = ballPin(index);
            // Ball centers start straight below their pins at y 3.6 - 0.24 - 0.85 = 2.51, so every
            // ball cord starts at exactly its length.
            class_243 center = top.method_1031(0, -BALL_HALF - CORD, 0);
            balls[index] = new JointedRagdoll.Rigid(
                    center, new Vector3f((float) BALL_HALF), 61f
            );
        }
        // The solver is rebuilt from the fresh pieces, so a rewind discards all earlier solver
        // state.
        solver = new JointedRagdoll(pieces, centers, pivots, this);
        current = capture();
        // Both frames hold the same state, so sampling before the first tick shows the rest pose.
        previous = current;
    }

    private void ensure(float time) {
        // A time earlier than the previous frame can't be interpolated, so the simulation restarts
        // from tick zero and replays forward; the 0.001 slack tolerates float error at the
        // boundary.
        if (time < simulated - 1.001f) reset();
        // Worked example: time 3.4 gives target 4, so frames for ticks 3 and 4 become previous and
        // current.
        int target = Math.max(0, (int) Math.ceil(time));
        // Advance whole ticks until the simulation catches up with the
        // requested time.
        while (simulated < target) {
            previous = current;
            solver.tick(scene.level, scene.gui, scene.floorY);
            ++simulated;
            current = capture();
            // Each new tick invalidates the cached sample.
            sampledTime = Float.NaN;
        }
    }

    public void tick() {
        // Pose queries interpolate between these committed states instead of
        // snapping from one tick to the next.
        ensure(scene.age);
    }

    private Sample sample() {
        float alpha = class_310.method_1551()
                .method_61966().method_60637(false);
        // Render time runs ahead of age by the partial tick, scaled by the configured animation
        // speed.
        float renderTime = scene.age + alpha
                * DeathAnimationConfig.INSTANCE.animationSpeed;
        ensure(renderTime);
        if (sampled != null && sampledTime == renderTime) return sampled;
        // Worked example: with renderTime 3.4 and simulated 4, amount is 3.4 - 3 = 0.4, clamped to
        // the range 0 to 1.
        float amount = Math.clamp(renderTime - (simulated - 1), 0f, 1f);
        class_243[] positions = new class_243[10];
        Quaternionf[] rotations = new Quaternionf[10];
        for (int index = 0; index < 10; ++index) {
            positions[index] = previous.positions[index].method_35590(current.positions[index], amount);
            rotations[index] = new Quaternionf(previous.rotations[index])
                    .slerp(current.rotations[index], amount);
        }
        // Lerping two independently valid orientations can stretch a cord;
        // rebuild visual positions from the interpolated endpoint axes.
        class_243 crownLocal = new class_243(0, crown().y, 0);
        class_243 crownWorld = positions[0]
                .method_1019(JointedRagdoll.rotate(rotations[0], crownLocal));
        // Blending two points on a pendulum arc lands inside the circle. For example, halfway
        // between angles of plus and minus θ, the end sits at CORD times cos θ from the pin, so
        // this pushes it back to full length.
        class_243 headCorrection = onCord(crownWorld, world(CRADLE_PIN), CORD).method_1020(crownWorld);
        positions[0] = positions[0].method_1019(headCorrection);
        for (int index = 0; index < 4; ++index) {
            // Same correction for each ball: its top face center is put back at cord length from
            // its own pin.
            class_243 top = JointedRagdoll.rotate(
                    rotations[6 + index], new class_243(0, BALL_HALF, 0)
            );
            class_243 world = positions[6 + index].method_1019(top);
            class_243 correction = onCord(world, ballPin(index), CORD).method_1020(world);
            positions[6 + index] = positions[6 + index].method_1019(correction);
        }
        sampledTime = renderTime;
        return sampled = new Sample(positions, rotations);
    }

    @Environment(EnvType.CLIENT)
    private record Frame(class_243[] positions, Quaternionf[] rotations) {}
    @Environment(EnvType.CLIENT)
    private record Sample(class_243[] positions, Quaternionf[] rotations) {}

    private Frame capture() {
        class_243[] positions = new class_243[10];
        Quaternionf[] rotations = new Quaternionf[10];
        for (int index = 0; index < 6; ++index) {
            positions[index] = pieces[index].position;
            // Body rotations are copied through worldRotation() and ball orientations through new
            // Quaternionf, so a frame is not altered when the simulation advances.
            rotations[index] = pieces[index].worldRotation();
        }
        for (int index = 0; index < 4; ++index) {
            positions[6 + index] = balls[index].position;
            rotations[6 + index] = new Quaternionf(balls[index].orientation);
        }
        return new Frame(positions, rotations);
    }

    public DeathBodyRig.Motion[] pose() {
        Sample sample = sample();
        var motions = new DeathBodyRig.Motion[6];
        for (int index = 0; index < 6; ++index) {
            var local = sample.positions[index].method_1023(scene.x, scene.y, scene.z);
            // This inverts the reset() mapping: dividing by -SCALE, -SCALE and SCALE, then adding
            // 1.501 to y, gives the model-space center, and subtracting the rest center leaves the
            // offset.
            Vector3f translation = new Vector3f(
                    (float) local.field_1352, (float) local.field_1351, (float) local.field_1350
            ).div(-SCALE, -SCALE, SCALE).add(0, 1.501f, 0).sub(centers[index]);
            // A half turn about Z is removed before the ZYX Euler angles are taken, to match the
            // flip applied in reset().
            Vector3f euler = new Quaternionf().rotationZ(-(float) Math.PI).mul(sample.rotations[index])
                    .getEulerAnglesZYX(new Vector3f());
            motions[index] = new DeathBodyRig.Motion(
                    true,
                    translation.x, translation.y, translation.z,
                    euler.x, euler.y, euler.z
            );
        }
        return motions;
    }

    void predict(float delta, JointedRagdoll.Rigid[] bodies) {
        time += delta;
        contacts.clear();
        for (var body: bodies) {
            // Damping is raised to the power delta, so two half steps of 0.975^0.5 scale velocity
            // exactly as one full step of 0.975 does; balls get only linear damping.
            body.velocity = body.velocity.method_1021(Math.pow(0.975, delta));
            body.omega = body.omega.method_1021(Math.pow(0.985, delta));
        }
        for (var ball: balls) {
            ball.velocity = ball.velocity.method_1021(Math.pow(0.975, delta));
            ball.predict();
        }
    }

    void project(JointedRagdoll.Rigid[] bodies) {
        // Neck and ball cords are inextensible distance constraints; the balls
        // also collide with the body and with each other.
        for (int index = 0; index < 4; ++index) {
            // Position pass: each ball is held on its cord, then pushed out of every body piece
            // and every later ball, so each ball pair is handled only once.
            constrain(balls[index], ballTop(), ballPin(index), CORD, class_243.field_1353, true);
            for (var body: bodies) collide(body, balls[index], true);
            for (int other = index + 1; other < 4; ++other) collide(balls[index], balls[other], true);
        }
        constrain(bodies[0], crown(), world(CRADLE_PIN), CORD, headVelocity, true);
    }

    void closeAttachment(JointedRagdoll.Rigid head) {
        class_243 headTop = head.point(crown());
        // The head is shifted without rotating, so its crown lies exactly CORD from the pin after
        // solving.
        head.position = head.position.method_1019(onCord(headTop, world(CRADLE_PIN), CORD).method_1020(headTop));

        for (int index = 0; index < 4; ++index) {
            class_243 top = balls[index].point(ballTop());
            class_243 correction = onCord(top, ballPin(index), CORD).method_1020(top);
            balls[index].position = balls[index].position.method_1019(correction);
        }
    }

    void reconstruct() {
        for (var ball: balls) ball.reconstruct();
    }

    public SoundImpact pollImpact() {
        SoundImpact queued = pendingSound;
        pendingSound = null;
        return queued;
    }

    boolean canRest(JointedRagdoll.Rigid[] bodies) {
        class_243 headDelta = bodies[0].point(crown()).method_1020(world(CRADLE_PIN));
        // Only horizontal offset is tested. A squared value of 0.0001 allows 0.01 sideways, since
        // the cord already fixes the vertical distance.
        if (headDelta.field_1352 * headDelta.field_1352 + headDelta.field_1350 * headDelta.field_1350
                > 0.0001) return false;
        for (int index = 0; index < 4; ++index) {
            class_243 ballDelta = balls[index].point(ballTop()).method_1020(ballPin(index));
            if (ballDelta.field_1352 * ballDelta.field_1352 + ballDelta.field_1350 * ballDelta.field_1350
                    > 0.0001 || balls[index].velocity.method_1027() > 1.0e-6
                    || balls[index].omega.method_1027() > 1.0e-6) return false;
        }
        for (var body: bodies) {
            if (body.velocity.method_1027() > 1.0e-6 || body.omega.method_1027() > 1.0e-6) return false;
        }
        return true;
    }

    void solveVelocity(JointedRagdoll.Rigid[] bodies) {
        for (var impact: contacts) {
            class_243 ra = impact.point.method_1020(impact.a.position);
            class_243 rb = impact.point.method_1020(impact.b.position);
            double separating = impact.a.at(ra).method_1020(impact.b.at(rb)).method_1026(impact.normal);
            // Restitution 0.92: an approach of -0.5 needs a separating speed of 0.46, and the
            // impulse along the normal closes the gap divided by the combined effective weight of
            // the pair.
            double target = -impact.incoming * 0.92;
            if (separating < target) {
                double weight = impact.a.weight(ra, impact.normal) + impact.b.weight(rb, impact.normal);
                class_243 impulse = impact.normal.method_1021((target - separating) / weight);
                impact.a.impulse(impulse, ra);
                impact.b.impulse(impulse.method_1021(-1), rb);
            }
        }
        // Velocity pass in the reverse order of project(): contacts first, then cords, so the
        // cords have the final word on velocity.
        for (int index = 0; index < 4; ++index) {
            for (var body: bodies) collide(body, balls[index], false);
            for (int other = index + 1; other < 4; ++other) collide(balls[index], balls[other], false);
            constrain(balls[index], ballTop(), ballPin(index), CORD, class_243.field_1353, false);
        }
        constrain(bodies[0], crown(), world(CRADLE_PIN), CORD, headVelocity, false);
    }

    private void collide(JointedRagdoll.Rigid first, JointedRagdoll.Rigid second, boolean position) {
        // Pairs whose bounds don't overlap even when padded by 0.002 are skipped in both passes.
        if (!first.bounds().method_1014(0.002).method_994(second.bounds().method_1014(0.002))) return;
        if (position) {
            class_243 correction = BodyFragment.contact(
                    second.position, second.axes(), second.half,
                    first.position, first.axes(), first.half, 0.002
            );
            if (correction != null && correction.method_1027() > 1.0e-12) {
                class_243 normal = correction.method_1029();
                // Contact point is the midpoint of the two support points facing each other along
                // the normal.
                class_243 point = first.support(normal.method_1021(-1)).method_1019(second.support(normal)).method_1021(0.5);
                double separating = first.at(point.method_1020(first.position)).method_1020(
                        second.at(point.method_1020(second.position))
                ).method_1026(normal);
                // Only approaches faster than 0.012 are recorded, and each ordered pair is
                // recorded at most once per step.
                if (separating < -0.012
                        && contacts.stream().noneMatch(contact -> contact.a == first && contact.b == second)) {
                    contacts.add(new Impact(first, second, normal, point, separating));
                    // Sounds are spaced at least 6 time units apart; within that window an
                    // unpolled pending sound is replaced only by a faster impact.
                    if (time - lastSound > 6 && (pendingSound == null || -separating > pendingSound.speed)) {
                        pendingSound = new SoundImpact(point, -separating);
                        lastSound = time;
                    }
                }
            }
        }
        // JointedRagdoll.contact performs the actual separation or velocity response; the block
        // above only records impacts and sounds.
        JointedRagdoll.contact(first, second, null, position, true);
    }

    private static class_243 onCord(class_243 point, class_243 pin, double length) {
        class_243 delta = point.method_1020(pin);
        // When a point coincides with its pin there is no direction, so it is placed straight
        // below the pin.
        return delta.method_1027() < 1.0e-12
                ? pin.method_1031(0, -length, 0) : pin.method_1019(delta.method_1029().method_1021(length));
    }

    // For a distance constraint, registering one velocity/position correction
    // along the cord axis is sufficient; tangential slack is not removed.
    private static void constrain(JointedRagdoll.Rigid body, Vector3f local, class_243 pin,
            double length, class_243 support, boolean position) {
        class_243 point = body.point(local);
        class_243 delta = point.method_1020(pin);
        if (delta.method_1027() < 1.0e-12) delta = new class_243(0, -1, 0);
        class_243 axis = delta.method_1029();
        solveAxis(body, local, pin.method_1019(axis.method_1021(length)), support, axis, position);
    }

    private static void solveAxis(JointedRagdoll.Rigid body, Vector3f local, class_243 target,
            class_243 support, class_243 axis, boolean position) {
        class_243 point = body.point(local);
        class_243 offset = point.method_1020(body.position);
        // Position pass: closing is the signed excess of the attachment point past the cord end.
        // Velocity pass: it is the axial speed of the point relative to support. Both signs are
        // corrected, so the cord acts as a rigid rod, pushing as well as pulling.
        double closing = position ? point.method_1020(target).method_1026(axis)
                : body.at(offset).method_1020(support).method_1026(axis);
        // Dividing by the effective weight along the axis makes the applied correction cancel
        // exactly the closing amount at the attachment point.
        class_243 impulse = axis.method_1021(-closing / body.weight(offset, axis));
        if (position) body.project(impulse, offset);
        else body.impulse(impulse, offset);
    }

    @Environment(EnvType.CLIENT)
    private record Impact(
            JointedRagdoll.Rigid a, JointedRagdoll.Rigid b, class_243 normal,
            class_243 point, double incoming
    ) {}

    @Environment(EnvType.CLIENT)
    public record SoundImpact(class_243 point, double speed) {}

    public boolean animateProp(
            AnimationCatalog.Cue cue, class_1297 entity, DeathScene.Root root, float alpha
    ) {
        if (cue.hangingRole() == null) return false;
        Sample sample = sample();
        Quaternionf orientation = new Quaternionf(facing);
        // A missing index means ball 0; other values are clamped, so 7 selects ball 3 and -2
        // selects ball 0.
        int index = cue.hangingIndex() == null ? 0 : Math.clamp(cue.hangingIndex().intValue(), 0, 3);
        Vector3f baseScale = new Vector3f(root.sx(), root.sy(), root.sz()).mul(alpha);
        class_243 position;
        class_243 from = null, to = null;
        switch (cue.hangingRole()) {
            case "headRope" -> {
                class_243 top = sample.positions[0].method_1019(
                        JointedRagdoll.rotate(sample.rotations[0], new class_243(0, crown().y, 0))
                );
                from = world(CRADLE_PIN);
                to = top;
                // A rope prop sits at the midpoint of its span, and its length becomes the y scale
                // below.
                position = from.method_1019(to).method_1021(0.5);
            }
            case "ballRope" -> {
                from = ballPin(index);
                to = sample.positions[6 + index].method_1019(
                        JointedRagdoll.rotate(sample.rotations[6 + index], new class_243(0, BALL_HALF, 0))
                );
                position = from.method_1019(to).method_1021(0.5);
            }
            case "ball" -> {
                position = sample.positions[6 + index];
                orientation.set(sample.rotations[6 + index]);
            }
            default -> position = world(new class_243(root.x(), root.y(), root.z()));
        }
        if (from != null) {
            class_243 span = to.method_1020(from);
            float length = (float) span.method_1033();
            if (length > 1.0e-6f) {
                // The rope's +Y axis is turned onto the span; for a near-zero span the facing
                // orientation is kept.
                orientation.rotationTo(new Vector3f(0, 1, 0),
                        new Vector3f((float) span.field_1352, (float) span.field_1351, (float) span.field_1350).normalize());
            }
            // Ropes are 0.024 thick, and their length is floored at 0.0001 so the scale never
            // reaches zero; every value fades with alpha.
            baseScale.set(0.024f * alpha, Math.max(0.0001f, length) * alpha, 0.024f * alpha);
        }
        Vector3f translation = cue.block() != null
                ? orientation.transform(new Vector3f(baseScale).mul(-0.5f)) : new Vector3f();
        ((class_8113) entity).method_48849(new class_4590(
                translation, orientation, baseScale, new Quaternionf()
        ));
        entity.method_33574(position);
        // Each axis has its extra coordinate fields set to the same value as the position.
        entity.field_6014 = entity.field_6038 = position.field_1352;
        entity.field_6036 = entity.field_5971 = position.field_1351;
        entity.field_5969 = entity.field_5989 = position.field_1350;
        entity.method_5773();
        return true;
    }
}
