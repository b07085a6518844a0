package com.prirenex.deathanimation.client;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_265;
import net.minecraft.class_638;

import org.joml.Matrix3d;
import org.joml.Quaternionf;
import org.joml.Vector3d;
import org.joml.Vector3f;

/**
 * The toppling gold statue as one rigid body made of oriented boxes, solved in
 * the same substepped position-then-velocity style as {@link JointedRagdoll}.
 */
@Environment(EnvType.CLIENT)
final class RigidStatuePhysics {
    private static final float DT = 1.0F / 6.0F;
    // One mass unit per model pixel cubed.
    private static final double DENSITY = 4096.0;
    private static final class_243 UP = new class_243(0.0, 1.0, 0.0);
    private static final class_243[] AXES = {new class_243(1.0, 0.0, 0.0), UP, new class_243(0.0, 0.0, 1.0)};
    private final List<Box> shape = new ArrayList<>();
    private final double inverseMass;
    private final Matrix3d inverseInertia;
    private class_243 position, previous, before;
    private class_243 velocity, omega;
    private Quaternionf orientation = new Quaternionf(), previousRotation = new Quaternionf(), old = new Quaternionf();
    private boolean sleeping, supported;
    private int quiet, contacts;
    private double filteredMotion, impact, normalLoad, frictionLoad;

    /** A box of the statue: centre relative to the reference point, half extents, rotation at rest. */
    record Box(class_243 center, Vector3f half, Quaternionf rotation) {
    }

    RigidStatuePhysics(List<Box> shape, class_243 position, class_243 velocity, class_243 angularVelocity) {
        double mass = 0.0;
        Matrix3d inertia = new Matrix3d().zero();
        for (Box box : shape) {
            Box copy = new Box(box.center(), new Vector3f(box.half()), new Quaternionf(box.rotation()));
            this.shape.add(copy);
            Vector3f h = copy.half();
            double m = 8.0 * h.x * h.y * h.z * DENSITY;
            mass += m;
            // Box inertia turned into the body frame, plus the parallel-axis term about the reference point.
            Matrix3d rotation = new Matrix3d().rotation(copy.rotation());
            Matrix3d local = new Matrix3d().scaling(m / 3.0 * (h.y * h.y + h.z * h.z),
                    m / 3.0 * (h.x * h.x + h.z * h.z), m / 3.0 * (h.x * h.x + h.y * h.y));
            inertia.add(new Matrix3d(rotation).mul(local).mul(new Matrix3d(rotation).transpose()));
            class_243 c = copy.center();
            double cc = c.method_1027();
            inertia.add(new Matrix3d(
                    m * (cc - c.field_1352 * c.field_1352), -m * c.field_1352 * c.field_1351, -m * c.field_1352 * c.field_1350,
                    -m * c.field_1351 * c.field_1352, m * (cc - c.field_1351 * c.field_1351), -m * c.field_1351 * c.field_1350,
                    -m * c.field_1350 * c.field_1352, -m * c.field_1350 * c.field_1351, m * (cc - c.field_1350 * c.field_1350)));
        }
        inverseMass = mass > 0.0 ? 1.0 / mass : 0.0;
        inverseInertia = mass > 0.0 ? inertia.invert() : new Matrix3d().zero();
        this.position = previous = before = position;
        this.velocity = velocity;
        this.omega = angularVelocity;
    }

    void tick(class_638 level, boolean stage, double floor) {
        previous = position;
        previousRotation.set(orientation);
        if (sleeping) {
            return;
        }
        impact = 0.0;
        supported = false;
        contacts = 0;
        for (int substep = 0; substep < 6; substep++) {
            predict();
            List<class_238> terrain = new ArrayList<>();
            if (!stage) {
                for (class_265 blocks : level.method_20812(null, bounds().method_1014(0.12))) {
                    terrain.addAll(blocks.method_1090());
                }
            }
            for (int iteration = 0; iteration < 10; iteration++) {
                collide(terrain, stage, floor, true, iteration == 0);
            }
            reconstruct();
            for (int iteration = 0; iteration < 6; iteration++) {
                collide(terrain, stage, floor, false, false);
            }
        }
        class_243 turn = JointedRagdoll.rotationVector(new Quaternionf(orientation).mul(new Quaternionf(previousRotation).conjugate()));
        double motion = position.method_1025(previous) + turn.method_1027() * 0.1;
        filteredMotion = filteredMotion * 0.85 + motion * 0.15;
        quiet = supported && filteredMotion < 3.0e-4 ? quiet + 1 : 0;
        if (quiet >= 24) {
            sleeping = true;
            velocity = class_243.field_1353;
            omega = class_243.field_1353;
            previous = position;
            previousRotation.set(orientation);
        }
    }

    /** Largest closing speed of a ground contact in the last tick; reading it does not reset it. */
    double impact() {
        return impact;
    }

    Quaternionf rotation(float t) {
        return new Quaternionf(previousRotation).slerp(orientation, t);
    }

    class_243 position(float t) {
        return previous.method_35590(position, t);
    }

    class_238 bounds() {
        double minX = position.field_1352, minY = position.field_1351, minZ = position.field_1350;
        double maxX = minX, maxY = minY, maxZ = minZ;
        for (Box box : shape) {
            class_238 bounds = placed(box).bounds();
            minX = Math.min(minX, bounds.field_1323);
            minY = Math.min(minY, bounds.field_1322);
            minZ = Math.min(minZ, bounds.field_1321);
            maxX = Math.max(maxX, bounds.field_1320);
            maxY = Math.max(maxY, bounds.field_1325);
            maxZ = Math.max(maxZ, bounds.field_1324);
        }
        return new class_238(minX, minY, minZ, maxX, maxY, maxZ);
    }

    /** Where a player's box touches the statue, or null when no box of the statue overlaps it. */
    class_243 contactPoint(class_238 playerBox) {
        class_243 playerCenter = playerBox.method_1005();
        Vector3f playerHalf = new Vector3f((float) playerBox.method_17939() * 0.5F,
                (float) playerBox.method_17940() * 0.5F, (float) playerBox.method_17941() * 0.5F);
        Box deepest = null;
        double depth = 0.0;
        for (Box box : shape) {
            class_243 penetration = BodyFragment.contact(playerCenter, AXES, playerHalf, center(box), placed(box).axes(), box.half(), 0);
            if (penetration != null && penetration.method_1033() > depth) {
                depth = penetration.method_1033();
                deepest = box;
            }
        }
        if (deepest == null) {
            return null;
        }
        Quaternionf rotation = rotationOf(deepest);
        class_243 local = JointedRagdoll.rotate(new Quaternionf(rotation).conjugate(), playerCenter.method_1020(center(deepest)));
        Vector3f half = deepest.half();
        local = new class_243(Math.clamp(local.field_1352, -half.x, half.x), Math.clamp(local.field_1351, -half.y, half.y),
                Math.clamp(local.field_1350, -half.z, half.z));
        return center(deepest).method_1019(JointedRagdoll.rotate(rotation, local));
    }

    /** Applies an impulse at a world point and wakes the statue. */
    void impulse(class_243 impulse, class_243 point) {
        velocity = velocity.method_1019(impulse.method_1021(inverseMass));
        omega = omega.method_1019(inertia(point.method_1020(position).method_1036(impulse)));
        sleeping = false;
        quiet = 0;
        filteredMotion = Math.max(filteredMotion, 0.001);
    }

    /** The nearest point where the segment enters a box of the statue, or null. */
    class_243 rayHit(class_243 from, class_243 to) {
        double nearest = Double.POSITIVE_INFINITY;
        for (Box box : shape) {
            Quaternionf inverse = new Quaternionf(rotationOf(box)).conjugate();
            class_243 start = JointedRagdoll.rotate(inverse, from.method_1020(center(box)));
            class_243 end = JointedRagdoll.rotate(inverse, to.method_1020(center(box)));
            Vector3f h = box.half();
            double enter = slab(start, end, new double[]{h.x, h.y, h.z});
            if (enter < nearest) {
                nearest = enter;
            }
        }
        return nearest == Double.POSITIVE_INFINITY ? null : from.method_35590(to, nearest);
    }

    boolean sleeping() {
        return sleeping;
    }

    String diagnostics() {
        return "quiet=" + quiet + " filtered=" + filteredMotion + " contacts=" + contacts
                + " position=" + position + " omega=" + omega + " sleeping=" + sleeping;
    }

    private void predict() {
        before = position;
        old = new Quaternionf(orientation);
        normalLoad = 0.0;
        frictionLoad = 0.0;
        velocity = velocity.method_1031(0.0, -0.009166666939854622, 0.0).method_1021(Math.pow(0.997, DT));
        omega = omega.method_1021(Math.pow(0.985, DT));
        position = position.method_1019(velocity.method_1021(DT));
        rotate(omega.method_1021(DT));
    }

    private void reconstruct() {
        velocity = position.method_1020(before).method_1021(6.0);
        omega = JointedRagdoll.rotationVector(new Quaternionf(orientation).mul(new Quaternionf(old).conjugate())).method_1021(6.0);
        if (velocity.method_1027() > 2.25) {
            velocity = velocity.method_1029().method_1021(1.5);
        }
        if (omega.method_1027() > 1.44) {
            omega = omega.method_1029().method_1021(1.2);
        }
    }

    private void collide(List<class_238> terrain, boolean stage, double floor, boolean project, boolean first) {
        for (Box box : shape) {
            if (stage) {
                surfaceContact(box, null, UP, floor, project, first);
                continue;
            }
            for (class_238 block : terrain) {
                // Placed anew for each block: every contact resolved moves the body.
                JointedRagdoll.Rigid placed = placed(box);
                if (!placed.bounds().method_1014(0.002).method_994(block)) {
                    continue;
                }
                double margin = project ? 0.0 : 0.002;
                class_243 penetration = BodyFragment.contact(block.method_1005(), AXES,
                        new Vector3f((float) block.method_17939() * 0.5F, (float) block.method_17940() * 0.5F, (float) block.method_17941() * 0.5F),
                        placed.position, placed.axes(), box.half(), margin);
                if (penetration == null) {
                    continue;
                }
                class_243 normal = penetration.method_1029();
                if (Math.abs(normal.field_1352) > 0.9999 || Math.abs(normal.field_1351) > 0.9999 || Math.abs(normal.field_1350) > 0.9999) {
                    double plane = block.method_1005().method_1026(normal)
                            + Math.abs(normal.field_1352) * block.method_17939() * 0.5
                            + Math.abs(normal.field_1351) * block.method_17940() * 0.5
                            + Math.abs(normal.field_1350) * block.method_17941() * 0.5;
                    if (surfaceContact(box, block, normal, plane, project, first)) {
                        continue;
                    }
                }
                // Deepest point of the box against the contact normal, kept within the block.
                class_243 point = placed.support(normal.method_1021(-1.0));
                point = new class_243(Math.clamp(point.field_1352, block.field_1323, block.field_1320),
                        Math.clamp(point.field_1351, block.field_1322, block.field_1325),
                        Math.clamp(point.field_1350, block.field_1321, block.field_1324));
                resolve(normal, Math.max(0.0, penetration.method_1033() - margin), point, project, first);
            }
        }
    }

    private boolean surfaceContact(Box box, class_238 block, class_243 normal, double plane, boolean project, boolean first) {
        boolean hit = false;
        for (int i = 0; i < 8; i++) {
            class_243 point = placed(box).corner(i);
            double depth = plane - point.method_1026(normal);
            if (depth < (project ? 0.0 : -0.002)) {
                continue;
            }
            // Skip corners lying outside the block face along its tangent axes.
            if (block != null && !((Math.abs(normal.field_1352) > 0.5 || point.field_1352 >= block.field_1323 - 0.002 && point.field_1352 <= block.field_1320 + 0.002)
                    && (Math.abs(normal.field_1351) > 0.5 || point.field_1351 >= block.field_1322 - 0.002 && point.field_1351 <= block.field_1325 + 0.002)
                    && (Math.abs(normal.field_1350) > 0.5 || point.field_1350 >= block.field_1321 - 0.002 && point.field_1350 <= block.field_1324 + 0.002))) {
                continue;
            }
            resolve(normal, Math.max(0.0, depth), point.method_1019(normal.method_1021(depth)), project, first);
            hit = true;
        }
        return hit;
    }

    private void resolve(class_243 normal, double depth, class_243 point, boolean project, boolean first) {
        class_243 r = point.method_1020(position);
        double weight = weight(r, normal);
        if (project) {
            if (first) {
                contacts++;
                if (normal.field_1351 > 0.6) {
                    impact = Math.max(impact, -at(r).method_1026(normal));
                }
            }
            class_243 impulse = normal.method_1021(Math.min(0.15, Math.max(0.0, depth)) * 0.9 / weight);
            project(impulse, r);
            normalLoad += impulse.method_1033() / DT;
            class_243 local = JointedRagdoll.rotate(new Quaternionf(orientation).conjugate(), point.method_1020(position));
            class_243 slip = point.method_1020(before.method_1019(JointedRagdoll.rotate(old, local)));
            slip = slip.method_1020(normal.method_1021(slip.method_1026(normal)));
            double distance = slip.method_1033();
            if (distance > 1.0e-8) {
                class_243 tangent = slip.method_1021(1.0 / distance);
                double applied = Math.min(distance / weight(r, tangent), Math.max(0.0, normalLoad * DT * 0.60 - frictionLoad));
                project(tangent.method_1021(-applied), r);
                frictionLoad += applied;
            }
            if (normal.field_1351 > 0.6) {
                supported = true;
            }
            return;
        }
        double closing = at(r).method_1026(normal);
        double normalImpulse = Math.max(Math.max(0.0, -closing / weight) + Math.max(0.0, depth) / (DT * weight), normalLoad);
        if (closing < 0.0) {
            impulseAt(normal.method_1021(-closing / weight), r);
        }
        class_243 pointVelocity = at(r);
        class_243 tangent = pointVelocity.method_1020(normal.method_1021(pointVelocity.method_1026(normal)));
        double speed = tangent.method_1033();
        if (speed < 1.0e-8) {
            return;
        }
        tangent = tangent.method_1021(1.0 / speed);
        double stop = speed / weight(r, tangent);
        double friction = stop <= normalImpulse * 0.7 ? stop : Math.min(stop, normalImpulse * 0.5);
        impulseAt(tangent.method_1021(-friction), r);
    }

    /** World inverse inertia applied to a world vector: R I⁻¹ Rᵀ. */
    private class_243 inertia(class_243 world) {
        class_243 local = JointedRagdoll.rotate(new Quaternionf(orientation).conjugate(), world);
        Vector3d turned = inverseInertia.transform(new Vector3d(local.field_1352, local.field_1351, local.field_1350));
        return JointedRagdoll.rotate(orientation, new class_243(turned.x, turned.y, turned.z));
    }

    private double weight(class_243 r, class_243 axis) {
        class_243 cross = r.method_1036(axis);
        return inverseMass + cross.method_1026(inertia(cross));
    }

    private class_243 at(class_243 r) {
        return velocity.method_1019(omega.method_1036(r));
    }

    private void impulseAt(class_243 impulse, class_243 r) {
        velocity = velocity.method_1019(impulse.method_1021(inverseMass));
        omega = omega.method_1019(inertia(r.method_1036(impulse)));
    }

    private void project(class_243 impulse, class_243 r) {
        position = position.method_1019(impulse.method_1021(inverseMass));
        rotate(inertia(r.method_1036(impulse)));
    }

    private void rotate(class_243 rotation) {
        if (rotation.method_1027() > 0.09) {
            rotation = rotation.method_1029().method_1021(0.30);
        }
        orientation = JointedRagdoll.rotationQuaternion(rotation).mul(orientation).normalize();
    }

    private class_243 center(Box box) {
        return position.method_1019(JointedRagdoll.rotate(orientation, box.center()));
    }

    private Quaternionf rotationOf(Box box) {
        return new Quaternionf(orientation).mul(box.rotation());
    }

    // The box as a free rigid body in its current world place, for the box geometry JointedRagdoll already has.
    private JointedRagdoll.Rigid placed(Box box) {
        JointedRagdoll.Rigid placed = new JointedRagdoll.Rigid(center(box), box.half(), 0);
        placed.orientation = rotationOf(box);
        return placed;
    }

    /** Entry fraction of the segment into the box [-half, half], or +infinity when it misses. */
    private static double slab(class_243 from, class_243 to, double[] half) {
        double lo = 0.0, hi = 1.0;
        double[] start = {from.field_1352, from.field_1351, from.field_1350};
        double[] end = {to.field_1352, to.field_1351, to.field_1350};
        for (int i = 0; i < 3; i++) {
            double delta = end[i] - start[i];
            if (Math.abs(delta) < 1.0e-10) {
                if (start[i] < -half[i] || start[i] > half[i]) {
                    return Double.POSITIVE_INFINITY;
                }
            } else {
                double a = (-half[i] - start[i]) / delta, b = (half[i] - start[i]) / delta;
                lo = Math.max(lo, Math.min(a, b));
                hi = Math.min(hi, Math.max(a, b));
                if (lo > hi) {
                    return Double.POSITIVE_INFINITY;
                }
            }
        }
        return lo;
    }
}
