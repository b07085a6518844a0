/*
 * Simulates a six-part ragdoll on the client by mirroring each BodyFragment into a Rigid oriented
 * box, stepping the boxes in six substeps per tick and writing positions, velocities and rotations
 * back to the fragments. Each tick first copies in any outside edits to the fragments. It then
 * gathers terrain boxes, or uses a flat floor in stage mode, and runs ten position iterations over
 * joints, body-body contacts, terrain and an optional HangingRagdoll. Velocities are rebuilt from
 * the pose change and refined in six velocity iterations. A filtered motion measure and a support
 * test decide when the ragdoll sleeps, and callers can push, place, steer or detach parts between
 * ticks.
 */
package com.prirenex.deathanimation.client;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_265;
import net.minecraft.class_638;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Bodies are indexed 0 to 5 in the same order as the pieces array; body 1 is the parent of every
 * joint and has the largest base mass, 30.
 */
@Environment(EnvType.CLIENT)
final class JointedRagdoll {
    /**
     * Substep length; six substeps add up to one unit per tick, so multiplying a per-substep
     * change by 6, as reconstruct does, gives a per-tick velocity.
     */
    private static final float DT = 1.0F / 6.0F;
    private static final class_243 UP = new class_243(0.0, 1.0, 0.0);
    /**
     * Fixed world axes, used as the three constraint directions of each joint and as the box axes
     * of terrain boxes.
     */
    private static final class_243[] AXES = {new class_243(1.0, 0.0, 0.0), UP, new class_243(0.0, 0.0, 1.0)};
    private final BodyFragment[] pieces;
    private final Rigid[] bodies = new Rigid[6];
    private final List<Joint> joints = new ArrayList<>();
    /**
     * Consecutive ticks that passed the rest test; any failing tick, impulse or guideVelocity
     * resets it to zero.
     */
    private int quiet;
    private boolean sleeping;
    /**
     * lastMotion is the raw motion measure of the latest tick; filteredMotion is the exponential
     * average that the sleep test uses.
     */
    private double lastMotion;
    private double filteredMotion;
    /**
     * Fastest downward speed at the start of the last tick, kept only if some body ended that tick
     * on terrain or floor; cleared at the start of every tick.
     */
    private double impact;
    /**
     * When null, every suspension step is skipped and the looser free-ragdoll rest thresholds
     * apply.
     */
    private final HangingRagdoll suspension;

    JointedRagdoll(BodyFragment[] pieces, Vector3f[] centers, Vector3f[] pivots) {
        this(pieces, centers, pivots, null);
    }

    JointedRagdoll(BodyFragment[] pieces, Vector3f[] centers, Vector3f[] pivots, HangingRagdoll suspension) {
        this(pieces, centers, pivots, null, 1.0f, suspension, null);
    }

    /**
     * Builds joints from explicit anchors: localAnchors[child][0] is in the parent's frame and
     * localAnchors[child][1] in the child's.
     */
    JointedRagdoll(BodyFragment[] pieces, Vector3f[][] localAnchors, float massScale) {
        this(pieces, null, null, localAnchors, massScale, null, null);
    }

    /**
     * Also seeds each body's angular velocity; the array needs six entries, and its elements are
     * stored as given.
     */
    JointedRagdoll(BodyFragment[] pieces, Vector3f[][] localAnchors, float massScale, class_243[] angularVelocity) {
        this(pieces, null, null, localAnchors, massScale, null, angularVelocity);
    }

    /**
     * pieces must hold at least six fragments, and either centers with pivots or localAnchors must
     * be non-null, because the anchor branch reads one or the other.
     */
    private JointedRagdoll(BodyFragment[] pieces, Vector3f[] centers, Vector3f[] pivots, Vector3f[][] localAnchors,
                           float massScale, HangingRagdoll suspension, class_243[] angularVelocity) {
        this.pieces = pieces;
        this.suspension = suspension;
        // Base masses per body, scaled by massScale; for example, a scale of 0.5 gives the parent
        // body 15.
        float[] masses = {5.0F, 30.0F, 4.0F, 4.0F, 9.0F, 9.0F};
        for (int i = 0; i < 6; i++) {
            pieces[i].jointed = true;
            bodies[i] = new Rigid(pieces[i], masses[i] * massScale);
            if (angularVelocity != null) {
                bodies[i].omega = angularVelocity[i];
            }
        }
        // Every body except 1 gets one joint to body 1, so the skeleton is a star of five joints
        // around the parent.
        for (int child : new int[]{0, 2, 3, 4, 5}) {
            Vector3f parentAnchor;
            Vector3f childAnchor;
            if (localAnchors != null) {
                parentAnchor = localAnchors[child][0];
                childAnchor = localAnchors[child][1];
            } else {
                // Anchors are the pivot measured from each body's centre, scaled by 15/16; a pivot
                // 0.8 above the parent centre becomes a parent-frame anchor of 0.75.
                parentAnchor = new Vector3f(pivots[child]).sub(centers[1]).mul(15.0F / 16.0F);
                childAnchor = new Vector3f(pivots[child]).sub(centers[child]).mul(15.0F / 16.0F);
            }
            joints.add(new Joint(child, parentAnchor, childAnchor));
        }
    }

    /**
     * Full-world tick: unless stage is set, fragments collide with players and terrain is read
     * from the level.
     */
    void tick(class_638 level, boolean stage, double floor) {
        tick(level, stage, floor, null);
    }

    /**
     * Ticks against a caller-supplied box list instead of a level; player collisions are skipped
     * because level is null.
     */
    void tick(List<class_238> collisionShapes) {
        tick(null, false, 0.0, collisionShapes);
    }

    private void tick(class_638 level, boolean stage, double floor, List<class_238> collisionShapes) {
        // Measured before syncing or stepping, so it reflects how fast the ragdoll was falling
        // when this tick began.
        double incomingDown = 0.0;
        for (Rigid body : bodies) {
            incomingDown = Math.max(incomingDown, Math.max(0.0, -body.velocity.field_1351));
        }
        impact = 0.0;
        boolean disturbed = false;
        for (int i = 0; i < 6; i++) {
            if (!stage && level != null) {
                pieces[i].collidePlayers(level);
            }
            // A fragment whose position or velocity was changed from outside since the last
            // write-back is copied into its body, and this counts as a disturbance that wakes a
            // sleeping ragdoll.
            if (bodies[i].position.method_1025(pieces[i].position) > 1.0E-10
                    || bodies[i].velocity.method_1025(pieces[i].velocity) > 1.0E-10) {
                bodies[i].position = pieces[i].position;
                bodies[i].velocity = pieces[i].velocity;
                disturbed = true;
            }
        }
        // A sleeping, undisturbed ragdoll skips the simulation and leaves its fragments as they
        // are.
        if (sleeping && !disturbed) {
            return;
        }
        sleeping = false;
        // Records the pose at the start of the tick; previous is read again by the motion measure
        // at the end.
        for (BodyFragment piece : pieces) {
            piece.wake();
            piece.previous = piece.position;
            piece.previousRotation.set(piece.rotation);
        }
        for (int substep = 0; substep < 6; substep++) {
            // The suspension predicts first, so its state advances with the bodies inside the same
            // substep.
            if (suspension != null) {
                suspension.predict(DT, bodies);
            }
            // Applies gravity, damping and free motion, snapshots before and old, and clears the
            // support and load values that the contacts below set again.
            for (Rigid body : bodies) {
                body.predict();
            }
            // Terrain is gathered once per substep after prediction, from each body's bounds grown
            // by 0.12, and reused by every iteration of that substep; in stage mode the lists stay
            // empty.
            List<List<class_238>> terrain = new ArrayList<>(6);
            for (Rigid body : bodies) {
                List<class_238> boxes = new ArrayList<>();
                if (!stage) {
                    class_238 search = body.bounds().method_1014(0.12);
                    if (collisionShapes != null) {
                        for (class_238 box : collisionShapes) {
                            if (search.method_994(box)) {
                                boxes.add(box);
                            }
                        }
                    } else {
                        // Reached only with a non-null level; the tick(List) overload always
                        // supplies collisionShapes.
                        for (class_265 shape : level.method_20812(null, search)) {
                            boxes.addAll(shape.method_1090());
                        }
                    }
                }
                terrain.add(boxes);
            }
            // Position pass: joints, body-body contacts, terrain, suspension
            for (int iteration = 0; iteration < 10; iteration++) {
                for (int j = 0; j < joints.size(); j++) {
                    // Even iterations walk the joints forward and odd ones backward, so no joint
                    // is always solved last.
                    solveJoint(joints.get(iteration % 2 == 0 ? j : joints.size() - 1 - j));
                }
                for (int i = 0; i < 6; i++) {
                    for (int j = i + 1; j < 6; j++) {
                        // Pairs involving body 1 are skipped, so only the five limbs collide with
                        // each other.
                        if (i != 1 && j != 1) {
                            contact(bodies[i], bodies[j], null, true);
                        }
                    }
                }
                for (int i = 0; i < 6; i++) {
                    if (stage) {
                        floorContact(bodies[i], floor, true);
                    } else {
                        for (class_238 box : terrain.get(i)) {
                            contact(bodies[i], null, box, true);
                        }
                    }
                }
                if (suspension != null) {
                    suspension.project(bodies);
                }
            }
            // Runs before reconstruct, so whatever it moves is included in the velocities rebuilt
            // from the pose change.
            if (suspension != null) {
                suspension.closeAttachment(bodies[0]);
            }
            // Velocities now come from the net pose change of the substep, so every position
            // correction above also changes velocity.
            for (Rigid body : bodies) {
                body.reconstruct();
            }
            if (suspension != null) {
                suspension.reconstruct();
            }
            // Velocity pass
            for (int iteration = 0; iteration < 6; iteration++) {
                for (Joint joint : joints) {
                    solveJointVelocity(joint);
                }
                for (int i = 0; i < 6; i++) {
                    if (stage) {
                        floorContact(bodies[i], floor, false);
                    } else {
                        for (class_238 box : terrain.get(i)) {
                            contact(bodies[i], null, box, false);
                        }
                    }
                }
                for (int i = 0; i < 6; i++) {
                    for (int j = i + 1; j < 6; j++) {
                        if (i != 1 && j != 1) {
                            contact(bodies[i], bodies[j], null, false);
                        }
                    }
                }
                if (suspension != null) {
                    suspension.solveVelocity(bodies);
                }
            }
        }
        // motion keeps, over all bodies, the largest position change since the tick start plus 0.1
        // times the squared rotation change.
        double motion = 0.0;
        int supported = 0;
        for (int i = 0; i < 6; i++) {
            Rigid body = bodies[i];
            // The rotation delta is taken from the fragment's rotation before the write-back on
            // the next lines replaces it.
            class_243 angular = rotationVector(new Quaternionf(body.orientation).mul(pieces[i].worldRotation().conjugate()));
            motion = Math.max(motion, body.position.method_1025(pieces[i].previous) + angular.method_1027() * 0.1);
            if (body.supported) {
                supported++;
            }
            pieces[i].position = body.position;
            pieces[i].velocity = body.velocity;
            pieces[i].worldRotation(body.orientation);
        }
        lastMotion = motion;
        // Exponential average: with filteredMotion 0 and a tick motion of 0.01, the result is
        // 0.0015.
        filteredMotion = filteredMotion * 0.85 + motion * 0.15;
        // A free ragdoll counts as resting when at least two bodies had an upward-facing contact
        // in the last substep; a hanging one asks the suspension instead.
        boolean resting = suspension == null ? supported >= 2 : suspension.canRest(bodies);
        double motionLimit = suspension == null ? 3.0e-4 : 3.0e-7;
        // All three conditions must hold for a tick to count toward sleep; the joint gap limit is
        // 0.045 for a free ragdoll and 0.02 for a hanging one.
        if (resting && filteredMotion < motionLimit && maxJointError() < (suspension == null ? 0.045 : 0.02)) {
            quiet++;
        } else {
            quiet = 0;
        }
        // After 24 consecutive quiet ticks, or 32 when hanging, all motion is zeroed and the
        // fragments sleep; later ticks return early until a fragment is disturbed.
        if (quiet >= (suspension == null ? 24 : 32)) {
            sleeping = true;
            for (int i = 0; i < 6; i++) {
                bodies[i].velocity = class_243.field_1353;
                bodies[i].omega = class_243.field_1353;
                pieces[i].sleep();
            }
        }
        // groundSupported reflects only the last substep, since predict clears it each substep.
        if (Arrays.stream(bodies).anyMatch(body -> body.groundSupported)) {
            impact = incomingDown;
        }
    }

    /**
     * Largest world distance between the parent and child anchor points over the remaining joints;
     * 0 when every joint has been detached.
     */
    double maxJointError() {
        double worst = 0.0;
        for (Joint joint : joints) {
            worst = Math.max(worst, bodies[1].point(joint.parentAnchor).method_1022(bodies[joint.child].point(joint.childAnchor)));
        }
        return worst;
    }

    /**
     * Raising filteredMotion to at least 0.001 delays sleep: even with zero motion, 0.001 times
     * 0.85 to the eighth is the first value under 3e-4, so about eight ticks pass before a free
     * ragdoll can count quiet ticks.
     */
    void impulse(int part, class_243 impulse, class_243 offset) {
        bodies[part].impulse(impulse, offset);
        sleeping = false;
        quiet = 0;
        filteredMotion = Math.max(filteredMotion, 0.001);
        pieces[part].wake();
        // Without this copy, the next tick's sync would see a different fragment velocity and
        // overwrite the impulse.
        pieces[part].velocity = bodies[part].velocity;
    }

    /**
     * Removes the child's joint; the body keeps colliding but is no longer tied to body 1. Passing
     * 1 or an unused index removes nothing.
     */
    void detach(int child) {
        joints.removeIf(joint -> joint.child() == child);
    }

    /**
     * Because the body and the fragment receive the same position and zero velocity, the next tick
     * sees no disturbance, so a sleeping ragdoll stays asleep.
     */
    void placePart(int part, class_243 position) {
        Rigid body = bodies[part];
        body.position = position;
        body.before = position;
        body.velocity = class_243.field_1353;
        body.omega = class_243.field_1353;
        pieces[part].position = position;
        pieces[part].previous = position;
        pieces[part].velocity = class_243.field_1353;
    }

    /**
     * Moves velocity toward target by strength clamped to 0..1; for velocity (0,0,0), target
     * (0,0,4) and strength 0.25 the result is (0,0,1), and strength 2 jumps straight to target.
     */
    void guideVelocity(int part, class_243 target, float strength) {
        Rigid body = bodies[part];
        float blend = Math.max(0.0f, Math.min(1.0f, strength));
        class_243 velocity = body.velocity.method_1019(target.method_1020(body.velocity).method_1021(blend));
        body.velocity = velocity;
        pieces[part].velocity = velocity;
        pieces[part].wake();
        sleeping = false;
        quiet = 0;
        filteredMotion = Math.max(filteredMotion, 0.001);
    }

    /**
     * Returns 1 if body 1 touched ground in the last substep, otherwise 0 if body 0 did, otherwise
     * -1; body 1 wins when both touch.
     */
    int upperGroundContact() {
        return bodies[1].groundSupported ? 1 : bodies[0].groundSupported ? 0 : -1;
    }

    boolean sleeping() {
        return sleeping;
    }

    /**
     * Read-and-clear: a second call before the next tick returns 0.
     */
    double consumeImpact() {
        double value = impact;
        impact = 0.0;
        return value;
    }

    String diagnostics() {
        return "quiet=" + quiet + " gap=" + maxJointError()
                + " frameMotion=" + lastMotion + " filtered=" + filteredMotion
                + " supported=" + Arrays.stream(bodies).filter(b -> b.supported).count()
                + " motion=" + Arrays.toString(Arrays.stream(bodies)
                .mapToDouble(b -> b.velocity.method_1027() + b.omega.method_1027() * 0.1)
                .toArray());
    }

    /**
     * First pulls the anchor points together along each world axis in turn, recomputing them after
     * each axis so later axes see earlier corrections, then limits the child's rotation relative
     * to body 1.
     */
    private void solveJoint(Joint joint) {
        Rigid a = bodies[1];
        Rigid b = bodies[joint.child];
        for (class_243 axis : AXES) {
            class_243 pa = a.point(joint.parentAnchor);
            class_243 pb = b.point(joint.childAnchor);
            class_243 ra = pa.method_1020(a.position);
            class_243 rb = pb.method_1020(b.position);
            // Separation along this axis; 85% of it is removed per call, split by the generalized
            // inverse masses of the two bodies.
            double error = pb.method_1020(pa).method_1026(axis);
            double weight = a.weight(ra, axis) + b.weight(rb, axis);
            class_243 impulse = axis.method_1021(error * 0.85 / weight);
            a.project(impulse, ra);
            b.project(impulse.method_1021(-1.0), rb);
        }
        // Child orientation in the parent's frame, flipped to w >= 0 so the twist angle below
        // stays within -pi..pi.
        Quaternionf relative = new Quaternionf(a.orientation).conjugate().mul(b.orientation).normalize();
        if (relative.w < 0.0F) {
            relative.set(-relative.x, -relative.y, -relative.z, -relative.w);
        }
        // Swing-twist decomposition around the local Y axis
        Quaternionf twist = new Quaternionf(0.0F, relative.y, 0.0F, relative.w);
        // A half turn about a horizontal axis leaves no Y-twist part; identity avoids normalizing
        // a zero quaternion.
        if (twist.lengthSquared() < 1.0E-8) {
            twist.identity();
        } else {
            twist.normalize();
        }
        Quaternionf swing = new Quaternionf(relative).mul(new Quaternionf(twist).conjugate()).normalize();
        class_243 rotation = rotationVector(swing);
        // Swing limits are ellipse radii in radians about local X and Z: tight for body 0, loose
        // for 2 and 3, and loose forward but tight sideways for 4 and 5.
        double forward = joint.child == 0 ? 0.80 : (joint.child < 4 ? 2.55 : 1.55);
        double sideways = joint.child == 0 ? 0.65 : (joint.child < 4 ? 2.45 : 0.65);
        // Elliptical cone test; for child 4, swing (1.0, 0, 0.5) gives sqrt(1/2.4025 +
        // 0.25/0.4225) ≈ 1.004, so the swing is scaled by 1/1.004 onto the boundary.
        double ellipse = Math.sqrt((rotation.field_1352 * rotation.field_1352) / (forward * forward)
                + (rotation.field_1350 * rotation.field_1350) / (sideways * sideways));
        if (ellipse > 1.0) {
            rotation = rotation.method_1021(1.0 / ellipse);
        }
        double twistLimit = joint.child == 0 ? 1.05 : (joint.child < 4 ? 1.15 : 0.50);
        // Twist is clamped to ±1.05 rad for body 0, ±1.15 for bodies 2 and 3, and ±0.50 for bodies
        // 4 and 5.
        double twistAngle = Math.max(-twistLimit, Math.min(twistLimit, 2.0 * Math.atan2(twist.y, twist.w)));
        Quaternionf limited = rotationQuaternion(rotation).mul(new Quaternionf().rotationY((float) twistAngle));
        // Rotation from the current relative pose to the limited one; zero when both limits
        // already hold.
        class_243 correction = rotationVector(limited.mul(new Quaternionf(relative).conjugate()));
        if (correction.method_1027() > 1.0e-10) {
            // Moved to world space and damped to 45%, then shared so the body with more inverse
            // inertia along the axis turns more, with the parent turning opposite to the child.
            correction = rotate(a.orientation, correction).method_1021(0.45);
            class_243 axis = correction.method_1021(1.0 / correction.method_1033());
            double wa = axis.method_1026(a.inertia(axis));
            double wb = axis.method_1026(b.inertia(axis));
            a.rotate(correction.method_1021(-wa / (wa + wb)));
            b.rotate(correction.method_1021(wb / (wa + wb)));
        }
    }

    /**
     * Removes the relative velocity of the two anchor points along each world axis, with anchor
     * offsets fixed at the start of the call.
     */
    private void solveJointVelocity(Joint joint) {
        Rigid a = bodies[1];
        Rigid b = bodies[joint.child];
        class_243 ra = a.point(joint.parentAnchor).method_1020(a.position);
        class_243 rb = b.point(joint.childAnchor).method_1020(b.position);
        for (class_243 axis : AXES) {
            // Anchor velocity of the child minus the parent along this axis; opposite impulses on
            // the two bodies drive it to zero.
            double closing = b.at(rb).method_1020(a.at(ra)).method_1026(axis);
            class_243 impulse = axis.method_1021(closing / (a.weight(ra, axis) + b.weight(rb, axis)));
            a.impulse(impulse, ra);
            b.impulse(impulse.method_1021(-1.0), rb);
        }
    }

    /**
     * The stage floor is an unbounded horizontal plane at height floor, so no box limits which
     * corners count.
     */
    private static void floorContact(Rigid body, double floor, boolean project) {
        surfaceContact(body, null, UP, floor, project);
    }

    static void contact(Rigid a, Rigid b, class_238 box, boolean project) {
        contact(a, b, box, project, false);
    }

    /**
     * a meets either body b or terrain box. Body pairs use the shrunken pairHalf unless fullShape
     * is set, so limbs may overlap slightly; terrain always uses the full half extents.
     */
    static void contact(Rigid a, Rigid b, class_238 box, boolean project, boolean fullShape) {
        class_238 other = b == null ? box : b.bounds();
        // A quick overlap test on the two bounds, each grown by 0.002, before the oriented test.
        if (!a.bounds().method_1014(0.002).method_994(other.method_1014(0.002))) {
            return;
        }
        // The velocity pass accepts contacts up to 0.002 apart, so resting bodies keep support and
        // friction; that margin is subtracted from the depth later.
        double margin = project ? 0.0 : 0.002;
        class_243 penetration = BodyFragment.contact(
                b == null ? box.method_1005() : b.position,
                b == null ? AXES : b.axes(),
                b == null ? new Vector3f((float) box.method_17939() * 0.5f, (float) box.method_17940() * 0.5f, (float) box.method_17941() * 0.5f)
                        : (fullShape ? b.half : b.pairHalf),
                a.position,
                a.axes(),
                b == null || fullShape ? a.half : a.pairHalf,
                margin);
        if (penetration == null) {
            return;
        }
        class_243 normal = penetration.method_1021(1.0 / penetration.method_1033());
        // A terrain normal within about 0.8 degrees of a world axis means a box face, so each
        // corner of a is resolved against that face's plane; if no corner qualifies, one averaged
        // point is used.
        if (b == null && (Math.abs(normal.field_1352) > 0.9999 || Math.abs(normal.field_1351) > 0.9999 || Math.abs(normal.field_1350) > 0.9999)) {
            // Face plane along normal: the box centre projected onto normal plus half the box size
            // on that axis; centre y 2.5 and height 1 with normal (0,1,0) give 3.0.
            double plane = box.method_1005().method_1026(normal)
                    + Math.abs(normal.field_1352) * box.method_17939() * 0.5
                    + Math.abs(normal.field_1351) * box.method_17940() * 0.5
                    + Math.abs(normal.field_1350) * box.method_17941() * 0.5;
            if (surfaceContact(a, box, normal, plane, project)) {
                return;
            }
        }
        // Body pairs use the midpoint of the two deepest support points; terrain uses the centre
        // of the clipped overlap.
        class_243 point = a.support(normal.method_1021(-1.0));
        if (b != null) {
            point = point.method_1019(b.support(normal)).method_1021(0.5);
        } else {
            point = intersectionCenter(a, box);
        }
        resolve(a, b, normal, Math.max(0.0, penetration.method_1033() - margin), point, project);
    }

    /**
     * Resolves each corner lying on or behind the plane separately, at the corner moved onto the
     * plane, and returns whether any corner was resolved.
     */
    private static boolean surfaceContact(Rigid body, class_238 box, class_243 normal, double plane, boolean project) {
        boolean hit = false;
        for (int i = 0; i < 8; i++) {
            class_243 point = body.corner(i);
            double depth = plane - point.method_1026(normal);
            // The position pass acts only on corners below the plane; the velocity pass also takes
            // corners up to 0.002 above it.
            if (depth < (project ? 0.0 : -0.002)) {
                continue;
            }
            // Skip corners lying outside the box face along the tangent axes
            if (box != null && !((Math.abs(normal.field_1352) < 0.5
                    || (!(point.field_1352 < box.field_1323 - 0.002) && !(point.field_1352 > box.field_1320 + 0.002)))
                    && (Math.abs(normal.field_1351) < 0.5
                    || (!(point.field_1351 < box.field_1322 - 0.002) && !(point.field_1351 > box.field_1325 + 0.002)))
                    && (Math.abs(normal.field_1350) < 0.5
                    || (!(point.field_1350 < box.field_1321 - 0.002) && !(point.field_1350 > box.field_1324 + 0.002))))) {
                continue;
            }
            resolve(body, null, normal, Math.max(0.0, depth), point.method_1019(normal.method_1021(depth)), project);
            hit = true;
        }
        return hit;
    }

    /**
     * Estimates the centre of the body-box overlap: the body's 12 edges are clipped against the
     * box, the box's 12 edges against the body in its own frame, and the clipped endpoints are
     * averaged.
     */
    private static class_243 intersectionCenter(Rigid body, class_238 box) {
        class_243 total = class_243.field_1353;
        int count = 0;
        Quaternionf inverse = new Quaternionf(body.orientation).conjugate();
        class_238 local = new class_238(-body.half.x, -body.half.y, -body.half.z, body.half.x, body.half.y, body.half.z);
        for (int i = 0; i < 8; i++) {
            for (int axis = 0; axis < 3; axis++) {
                // Each edge is visited once, from the corner whose bit for this axis is clear: 4
                // corners times 3 axes gives 12 edges.
                if ((i & (1 << axis)) != 0) {
                    continue;
                }
                class_243 from = body.corner(i);
                class_243 to = body.corner(i | (1 << axis));
                double[] interval = clipSegment(from, to, box);
                if (interval != null) {
                    total = total.method_1019(from.method_35590(to, interval[0])).method_1019(from.method_35590(to, interval[1]));
                    count += 2;
                }
                from = new class_243((i & 1) == 0 ? box.field_1323 : box.field_1320,
                        (i & 2) == 0 ? box.field_1322 : box.field_1325,
                        (i & 4) == 0 ? box.field_1321 : box.field_1324);
                to = new class_243(((i | (1 << axis)) & 1) == 0 ? box.field_1323 : box.field_1320,
                        ((i | (1 << axis)) & 2) == 0 ? box.field_1322 : box.field_1325,
                        ((i | (1 << axis)) & 4) == 0 ? box.field_1321 : box.field_1324);
                // Box edges are clipped in the body's frame, but the endpoints are taken on the
                // world-space edge with the same parameters.
                interval = clipSegment(rotate(inverse, from.method_1020(body.position)), rotate(inverse, to.method_1020(body.position)), local);
                if (interval != null) {
                    total = total.method_1019(from.method_35590(to, interval[0])).method_1019(from.method_35590(to, interval[1]));
                    count += 2;
                }
            }
        }
        // If no edge clips at all, falls back to the body's support point toward the box centre.
        return count == 0 ? body.support(box.method_1005().method_1020(body.position)) : total.method_1021(1.0 / count);
    }

    /**
     * Slab clipping of from + t(to - from) for t in 0..1; returns the inside range or null. For x
     * from 0 to 2 against x range 0.5..1, the range is 0.25..0.5.
     */
    private static double[] clipSegment(class_243 from, class_243 to, class_238 box) {
        double lo = 0.0;
        double hi = 1.0;
        double[] start = {from.field_1352, from.field_1351, from.field_1350};
        double[] end = {to.field_1352, to.field_1351, to.field_1350};
        double[] min = {box.field_1323, box.field_1322, box.field_1321};
        double[] max = {box.field_1320, box.field_1325, box.field_1324};
        for (int i = 0; i < 3; i++) {
            double delta = end[i] - start[i];
            // An axis along which the segment does not move cannot be divided by, so the segment
            // is wholly inside or wholly outside that slab.
            if (Math.abs(delta) < 1.0e-10) {
                if (start[i] < min[i] || start[i] > max[i]) {
                    return null;
                }
            } else {
                double a = (min[i] - start[i]) / delta;
                double b = (max[i] - start[i]) / delta;
                lo = Math.max(lo, Math.min(a, b));
                hi = Math.min(hi, Math.max(a, b));
                if (lo > hi) {
                    return null;
                }
            }
        }
        return new double[]{lo, hi};
    }

    /**
     * With project set, moves a, and b oppositely, apart along normal and applies position-level
     * friction for terrain; otherwise changes velocities. A null b is a static obstacle with no
     * weight.
     */
    private static void resolve(Rigid a, Rigid b, class_243 normal, double depth, class_243 point, boolean project) {
        class_243 ra = point.method_1020(a.position);
        class_243 rb = b == null ? class_243.field_1353 : point.method_1020(b.position);
        double weight = a.weight(ra, normal) + (b == null ? 0.0 : b.weight(rb, normal));
        if (project) {
            // Each pass corrects at most 0.15 of depth, scaled by 0.9, so deep overlaps are
            // resolved over several passes.
            class_243 impulse = normal.method_1021(Math.min(0.15, Math.max(0.0, depth)) * 0.9 / weight);
            a.project(impulse, ra);
            if (b != null) {
                b.project(impulse.method_1021(-1.0), rb);
            }
            if (b == null) {
                // Converts the push into a normal load, which caps friction here and sets the
                // minimum normal impulse in the velocity pass.
                a.normalLoad += impulse.method_1033() / DT;
                class_243 local = rotate(new Quaternionf(a.orientation).conjugate(), point.method_1020(a.position));
                // Where the contact point was at the start of the substep, from before and old, so
                // slip is its tangential travel during this substep.
                class_243 oldPoint = a.before.method_1019(rotate(a.old, local));
                class_243 slip = point.method_1020(oldPoint);
                slip = slip.method_1020(normal.method_1021(slip.method_1026(normal)));
                double distance = slip.method_1033();
                if (distance > 1.0e-8) {
                    class_243 tangent = slip.method_1021(1.0 / distance);
                    double stop = distance / a.weight(ra, tangent);
                    // Coulomb-style budget: 0.6 times the accumulated normal push, minus friction
                    // already spent this substep, so all corners of a body share one budget.
                    double budget = Math.max(0.0, a.normalLoad * DT * 0.60 - a.frictionLoad);
                    double applied = Math.min(stop, budget);
                    a.project(tangent.method_1021(-applied), ra);
                    a.frictionLoad += applied;
                }
            }
            // A mostly upward normal (y > 0.6) marks a as supported; only terrain or floor
            // contacts set groundSupported.
            if (normal.field_1351 > 0.6) {
                a.supported = true;
                if (b == null) {
                    a.groundSupported = true;
                }
            }
            // A strongly downward normal pushes b upward, so b is the body being held up.
            if (b != null && normal.field_1351 < -0.6) {
                b.supported = true;
            }
            return;
        }
        class_243 velocity = a.at(ra).method_1020(b == null ? class_243.field_1353 : b.at(rb));
        double closing = velocity.method_1026(normal);
        // Used only to cap friction: the impulse that stops approach plus one that would clear the
        // depth within DT, and for terrain at least the load from the position pass.
        double normalImpulse = Math.max(0.0, -closing / weight)
                + Math.max(0.0, depth) / (DT * weight);
        if (b == null) {
            normalImpulse = Math.max(normalImpulse, a.normalLoad);
        }
        // Only approaching contacts receive a normal impulse, and it just stops the approach, so
        // there is no bounce.
        if (closing < 0.0) {
            class_243 impulse = normal.method_1021(-closing / weight);
            a.impulse(impulse, ra);
            if (b != null) {
                b.impulse(impulse.method_1021(-1.0), rb);
            }
        }
        velocity = a.at(ra).method_1020(b == null ? class_243.field_1353 : b.at(rb));
        class_243 tangent = velocity.method_1020(normal.method_1021(velocity.method_1026(normal)));
        double speed = tangent.method_1033();
        if (speed < 1.0e-8) {
            return;
        }
        tangent = tangent.method_1021(1.0 / speed);
        double tangentWeight = a.weight(ra, tangent) + (b == null ? 0.0 : b.weight(rb, tangent));
        double stop = speed / tangentWeight;
        // Static friction stops sliding fully when that needs at most 0.7 of the normal impulse;
        // otherwise at most 0.5 applies. With normalImpulse 1, stop 0.6 gives 0.6 and stop 0.9
        // gives 0.5.
        double friction = stop <= normalImpulse * 0.7 ? stop : Math.min(stop, normalImpulse * 0.5);
        class_243 impulse = tangent.method_1021(-friction);
        a.impulse(impulse, ra);
        if (b != null) {
            b.impulse(impulse.method_1021(-1.0), rb);
        }
    }

    /**
     * Turns a rotation vector, axis times angle in radians, into a quaternion; vectors shorter
     * than 1e-10 give identity.
     */
    static Quaternionf rotationQuaternion(class_243 vector) {
        double length = vector.method_1033();
        return length < 1.0e-10
                ? new Quaternionf()
                : new Quaternionf().rotationAxis((float) length, (float) (vector.field_1352 / length),
                (float) (vector.field_1351 / length), (float) (vector.field_1350 / length));
    }

    /**
     * Inverse of rotationQuaternion; it flips q in place to w >= 0, which modifies the argument
     * and keeps the returned angle at or below pi.
     */
    static class_243 rotationVector(Quaternionf q) {
        if (q.w < 0.0F) {
            q.set(-q.x, -q.y, -q.z, -q.w);
        }
        double sin = Math.sqrt(q.x * q.x + q.y * q.y + q.z * q.z);
        return sin < 1.0e-10
                ? class_243.field_1353
                : new class_243(q.x, q.y, q.z).method_1021(2.0 * Math.atan2(sin, q.w) / sin);
    }

    /**
     * Computed in float precision.
     */
    static class_243 rotate(Quaternionf q, class_243 value) {
        Vector3f v = q.transform(new Vector3f((float) value.field_1352, (float) value.field_1351, (float) value.field_1350));
        return new class_243(v.x, v.y, v.z);
    }

    /**
     * Oriented box with mass and a diagonal body-frame inverse inertia, moved by position pushes
     * (project, rotate) and velocity impulses; predict and reconstruct bracket each substep.
     */
    @Environment(EnvType.CLIENT)
    static final class Rigid {
        class_243 position;
        class_243 velocity;
        class_243 omega = class_243.field_1353;
        /**
         * before and old hold the pose at the start of the current substep; reconstruct and
         * terrain friction measure change against them.
         */
        class_243 before;
        Quaternionf orientation;
        Quaternionf old;
        final Vector3f half;
        /**
         * Half extents shrunk by 0.025 per axis but kept at least 0.02, used for limb contacts; a
         * half extent of 0.03 becomes 0.02.
         */
        final Vector3f pairHalf;
        final class_243 inverseInertia;
        final double inverseMass;
        boolean supported;
        boolean groundSupported;
        double normalLoad;
        double frictionLoad;

        Rigid(BodyFragment piece, float mass) {
            this(piece.position, piece.halfExtents(), mass);
            velocity = piece.velocity;
            orientation = piece.worldRotation();
        }

        Rigid(class_243 position, Vector3f half, float mass) {
            this.position = position;
            velocity = class_243.field_1353;
            orientation = new Quaternionf();
            this.half = new Vector3f(half);
            // A mass of zero or less gives zero inverse mass and so zero inverse inertia.
            inverseMass = mass > 0.0f ? 1.0 / mass : 0.0;
            pairHalf = new Vector3f(half).sub(0.025f, 0.025f, 0.025f).max(new Vector3f(0.02f));
            // Solid-box inverse inertia: 3/m over the sum of the other two squared half extents.
            // Mass 30 and half (0.25, 0.375, 0.125) give 0.1 / 0.15625 = 0.64 about X.
            inverseInertia = new class_243(3.0 * inverseMass / (half.y * half.y + half.z * half.z),
                    3.0 * inverseMass / (half.x * half.x + half.z * half.z),
                    3.0 * inverseMass / (half.x * half.x + half.y * half.y));
        }

        void predict() {
            before = position;
            old = new Quaternionf(orientation);
            supported = false;
            groundSupported = false;
            normalLoad = 0.0;
            frictionLoad = 0.0;
            // Adds a fixed gravity step and damps by 0.997 to the power DT, so six substeps damp
            // exactly 0.997 per tick; angular damping works the same way with 0.985.
            velocity = velocity.method_1031(0.0, -0.009166666939854622, 0.0).method_1021(Math.pow(0.997, DT));
            omega = omega.method_1021(Math.pow(0.985, DT));
            position = position.method_1019(velocity.method_1021(DT));
            // Free spin also goes through rotate, so it is limited to 0.30 rad per substep.
            rotate(omega.method_1021(DT));
        }

        void reconstruct() {
            // Multiplying by 6 divides by DT; speed is capped at 1.5, whose square is 2.25, and
            // angular speed at 1.2.
            velocity = position.method_1020(before).method_1021(6.0);
            omega = rotationVector(new Quaternionf(orientation).mul(new Quaternionf(old).conjugate())).method_1021(6.0);
            if (velocity.method_1027() > 2.25) {
                velocity = velocity.method_1029().method_1021(1.5);
            }
            if (omega.method_1027() > 1.44) {
                omega = omega.method_1029().method_1021(1.2);
            }
        }

        /**
         * Goes into the body frame, scales each axis by its inverse inertia, and rotates back.
         */
        class_243 inertia(class_243 world) {
            class_243 local = JointedRagdoll.rotate(new Quaternionf(orientation).conjugate(), world).method_18806(inverseInertia);
            return JointedRagdoll.rotate(orientation, local);
        }

        /**
         * Generalized inverse mass of an impulse along axis at offset r: 1/m plus the rotational
         * term of r cross axis through the inverse inertia.
         */
        double weight(class_243 r, class_243 axis) {
            class_243 cross = r.method_1036(axis);
            return inverseMass + cross.method_1026(inertia(cross));
        }

        class_243 at(class_243 r) {
            return velocity.method_1019(omega.method_1036(r));
        }

        void impulse(class_243 impulse, class_243 r) {
            velocity = velocity.method_1019(impulse.method_1021(inverseMass));
            omega = omega.method_1019(inertia(r.method_1036(impulse)));
        }

        void project(class_243 impulse, class_243 r) {
            position = position.method_1019(impulse.method_1021(inverseMass));
            rotate(inertia(r.method_1036(impulse)));
        }

        void rotate(class_243 rotation) {
            // A single rotation step is limited to 0.30 rad, whose square is 0.09, so no
            // correction turns a body far at once.
            if (rotation.method_1027() > 0.09) {
                rotation = rotation.method_1029().method_1021(0.30);
            }
            // Left-multiplied, so the rotation is applied in world space.
            orientation = rotationQuaternion(rotation).mul(orientation).normalize();
        }

        class_243 point(Vector3f local) {
            Vector3f v = orientation.transform(new Vector3f(local));
            return position.method_1031(v.x, v.y, v.z);
        }

        /**
         * Index bits 0, 1 and 2 choose the +X, +Y and +Z sides; corner 5 is (+x, -y, +z).
         */
        class_243 corner(int i) {
            return point(new Vector3f((i & 1) == 0 ? -half.x : half.x, (i & 2) == 0 ? -half.y : half.y, (i & 4) == 0 ? -half.z : half.z));
        }

        class_243[] axes() {
            return new class_243[]{JointedRagdoll.rotate(orientation, AXES[0]), JointedRagdoll.rotate(orientation, AXES[1]), JointedRagdoll.rotate(orientation, AXES[2])};
        }

        /**
         * World-aligned box enclosing the oriented box; each half size sums the absolute axis
         * components times the half extents.
         */
        class_238 bounds() {
            class_243[] axes = axes();
            double x = Math.abs(axes[0].field_1352) * half.x + Math.abs(axes[1].field_1352) * half.y + Math.abs(axes[2].field_1352) * half.z;
            double y = Math.abs(axes[0].field_1351) * half.x + Math.abs(axes[1].field_1351) * half.y + Math.abs(axes[2].field_1351) * half.z;
            double z = Math.abs(axes[0].field_1350) * half.x + Math.abs(axes[1].field_1350) * half.y + Math.abs(axes[2].field_1350) * half.z;
            return new class_238(position.field_1352 - x, position.field_1351 - y, position.field_1350 - z,
                    position.field_1352 + x, position.field_1351 + y, position.field_1350 + z);
        }

        /**
         * Farthest point of the box along direction; local components under 0.015 choose the
         * middle of that side, so a direction along a face normal returns the face centre.
         */
        class_243 support(class_243 direction) {
            class_243 local = JointedRagdoll.rotate(new Quaternionf(orientation).conjugate(), direction);
            return point(new Vector3f(Math.abs(local.field_1352) < 0.015 ? 0.0f : Math.copySign(half.x, (float) local.field_1352),
                    Math.abs(local.field_1351) < 0.015 ? 0.0f : Math.copySign(half.y, (float) local.field_1351),
                    Math.abs(local.field_1350) < 0.015 ? 0.0f : Math.copySign(half.z, (float) local.field_1350)));
        }
    }

    /**
     * One joint; its parent is always body 1, and each anchor is in its own body's frame.
     */
    @Environment(EnvType.CLIENT)
    private record Joint(int child, Vector3f parentAnchor, Vector3f childAnchor) {
    }
}
