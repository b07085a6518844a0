// Stand-in for Minecraft's entity.Entity (class_1297) so the mod can run without the game; not the real class.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * An entity in the in-memory level: id, uuid, position (with the previous-tick and last-render copies),
 * velocity, rotation, data tracker, flags, pose, name and removal. Nothing moves it on its own: ticking
 * only ages it and copies the current values into the previous-tick ones.
 */
public abstract class class_1297 {
    /** Ids handed out here start high, clear of the small ids a host gives the entities it sets up. */
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1_000_000);
    private static final int SNEAKING_FLAG = 1;
    private static final int SPRINTING_FLAG = 3;
    private static final int SWIMMING_FLAG = 4;
    private static final int INVISIBLE_FLAG = 5;

    private final class_1299<?> type;
    private final class_1937 level;
    private final class_2945 dataTracker = new class_2945();
    private int id = NEXT_ID.getAndIncrement();
    private UUID uuid = UUID.randomUUID();
    private double x, y, z;
    private class_243 velocity = new class_243(0, 0, 0);
    private float yaw, pitch;
    private byte flags;
    private class_4050 pose;
    private class_2561 customName;
    private boolean removed, noGravity, silent, invulnerable;

    /** prevX, prevY, prevZ */
    public double field_6014, field_6036, field_5969;
    /** lastRenderX, lastRenderY, lastRenderZ */
    public double field_6038, field_5971, field_5989;
    /** prevYaw, prevPitch */
    public float field_5982, field_6004;
    /** age in ticks */
    public int field_6012;
    /** noClip */
    public boolean field_5960;

    public class_1297(class_1299<?> type, class_1937 level) {
        this.type = type;
        this.level = level;
    }

    /** level */
    public class_1937 method_73183() {
        return level;
    }

    /** getId */
    public int method_5628() {
        return id;
    }

    /** setId */
    public void method_5838(int id) {
        this.id = id;
    }

    /** getUuid */
    public UUID method_5667() {
        return uuid;
    }

    /** setUuid */
    public void method_5826(UUID uuid) {
        this.uuid = uuid;
    }

    /** getX */
    public double method_23317() {
        return x;
    }

    /** getY */
    public double method_23318() {
        return y;
    }

    /** getZ */
    public double method_23321() {
        return z;
    }

    /** position */
    public class_243 method_73189() {
        return new class_243(x, y, z);
    }

    /** setPosition */
    public void method_5814(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** setPosition */
    public void method_33574(class_243 position) {
        method_5814(position.field_1352, position.field_1351, position.field_1350);
    }

    /** getVelocity */
    public class_243 method_18798() {
        return velocity;
    }

    /** setVelocity */
    public void method_18799(class_243 velocity) {
        this.velocity = velocity;
    }

    /** getYaw */
    public float method_36454() {
        return yaw;
    }

    /** getPitch */
    public float method_36455() {
        return pitch;
    }

    /** setYaw */
    public void method_36456(float yaw) {
        this.yaw = yaw;
    }

    /** setPitch */
    public void method_36457(float pitch) {
        this.pitch = pitch;
    }

    /** getBoundingBox: the type's width and height standing on the position */
    public class_238 method_5829() {
        // Uses the type's size whatever the pose, while the game's box changes with pose, for
        // example lower for a sneaking player.
        double half = type.width() / 2.0;
        return new class_238(x - half, y, z - half, x + half, y + type.height(), z + half);
    }

    /** getEyePos */
    public class_243 method_33571() {
        // Ignores the pose, while in the game eye height follows it and is lower when sneaking.
        return new class_243(x, y + type.eyeHeight(), z);
    }

    /** getRotationVector: the unit vector the yaw and pitch look along */
    public class_243 method_5720() {
        double pitchRad = Math.toRadians(pitch);
        double yawRad = Math.toRadians(-yaw);
        double horizontal = Math.cos(pitchRad);
        return new class_243(Math.sin(yawRad) * horizontal, -Math.sin(pitchRad), Math.cos(yawRad) * horizontal);
    }

    /** tick: copies the current values into the previous-tick ones and ages the entity */
    public void method_5773() {
        field_6014 = field_6038 = x;
        field_6036 = field_5971 = y;
        field_5969 = field_5989 = z;
        field_5982 = yaw;
        field_6004 = pitch;
        field_6012++;
    }

    /** discard: marks the entity removed and takes it out of its level */
    public void method_31472() {
        if (removed) return;
        removed = true;
        if (level != null) level.entityRemoved(this);
    }

    /** isRemoved */
    public boolean method_31481() {
        return removed;
    }

    /** isAlive */
    public boolean method_5805() {
        return !removed;
    }

    /** getDataTracker */
    public class_2945 method_5841() {
        return dataTracker;
    }

    /** setNoGravity */
    public void method_5875(boolean noGravity) {
        this.noGravity = noGravity;
    }

    /** setSilent */
    public void method_5803(boolean silent) {
        this.silent = silent;
    }

    /** setInvulnerable */
    public void method_5684(boolean invulnerable) {
        this.invulnerable = invulnerable;
    }

    /** setFlag: one bit of the shared flags (sneaking, sprinting, swimming, invisible, gliding...) */
    public void method_5729(int index, boolean value) {
        // These flags are kept in a field here, while the game stores them in the data tracker, so
        // reading the tracker does not see them.
        flags = (byte) (value ? flags | 1 << index : flags & ~(1 << index));
    }

    protected boolean getFlag(int index) {
        return (flags & 1 << index) != 0;
    }

    /** isSneaking */
    public boolean method_5715() {
        return getFlag(SNEAKING_FLAG);
    }

    /** setSneaking */
    public void method_5660(boolean sneaking) {
        method_5729(SNEAKING_FLAG, sneaking);
    }

    /** isSprinting */
    public boolean method_5624() {
        return getFlag(SPRINTING_FLAG);
    }

    /** setSprinting */
    public void method_5728(boolean sprinting) {
        method_5729(SPRINTING_FLAG, sprinting);
    }

    /** isSwimming */
    public boolean method_5681() {
        return getFlag(SWIMMING_FLAG);
    }

    /** setSwimming */
    public void method_5796(boolean swimming) {
        method_5729(SWIMMING_FLAG, swimming);
    }

    /** isInvisible */
    public boolean method_5767() {
        return getFlag(INVISIBLE_FLAG);
    }

    /** setInvisible */
    public void method_5648(boolean invisible) {
        method_5729(INVISIBLE_FLAG, invisible);
    }

    /** getPose (null until one is set) */
    public class_4050 method_18376() {
        // Null until set, while the game's entities start out standing.
        return pose;
    }

    /** setPose */
    public void method_18380(class_4050 pose) {
        this.pose = pose;
    }

    /** setCustomName */
    public void method_5665(class_2561 name) {
        customName = name;
    }

    /** getName: the custom name, or the type's name */
    public class_2561 method_5477() {
        return customName != null ? customName : class_2561.method_43470(type.name());
    }

    /** canHit */
    public boolean method_5863() {
        return false;
    }

    /** isPushable */
    public boolean method_5810() {
        return false;
    }

    /** isSpectator */
    public boolean method_7325() {
        return false;
    }

    /**
     * adjustMovementForCollisions: shortens a movement of the box so that it stops at the given shapes and at
     * the level's block shapes, one axis at a time (y first, then the larger horizontal axis).
     */
    public static class_243 method_20736(class_1297 entity, class_243 movement, class_238 box, class_1937 level,
            List<class_265> collisions) {
        List<class_238> obstacles = new ArrayList<>();
        for (class_265 shape : collisions) obstacles.addAll(shape.method_1090());
        if (level != null) {
            class_238 swept = box.method_1012(movement.field_1352, movement.field_1351, movement.field_1350);
            for (class_265 shape : level.method_20812(entity, swept)) obstacles.addAll(shape.method_1090());
        }
        double dx = movement.field_1352, dy = movement.field_1351, dz = movement.field_1350;
        double minX = box.field_1323, minY = box.field_1322, minZ = box.field_1321;
        double maxX = box.field_1320, maxY = box.field_1325, maxZ = box.field_1324;
        dy = clip(obstacles, 1, dy, minX, minY, minZ, maxX, maxY, maxZ);
        minY += dy;
        maxY += dy;
        boolean xFirst = Math.abs(dx) >= Math.abs(dz);
        if (!xFirst) {
            dz = clip(obstacles, 2, dz, minX, minY, minZ, maxX, maxY, maxZ);
            minZ += dz;
            maxZ += dz;
        }
        dx = clip(obstacles, 0, dx, minX, minY, minZ, maxX, maxY, maxZ);
        minX += dx;
        maxX += dx;
        if (xFirst) dz = clip(obstacles, 2, dz, minX, minY, minZ, maxX, maxY, maxZ);
        return new class_243(dx, dy, dz);
    }

    /** How far the box may move along one axis (0 x, 1 y, 2 z) before it touches one of the obstacles. */
    private static double clip(List<class_238> obstacles, int axis, double move,
            double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        final double epsilon = 1.0E-7;
        double[] min = {minX, minY, minZ};
        double[] max = {maxX, maxY, maxZ};
        for (class_238 o : obstacles) {
            if (Math.abs(move) < epsilon) return 0.0;
            double[] oMin = {o.field_1323, o.field_1322, o.field_1321};
            double[] oMax = {o.field_1320, o.field_1325, o.field_1324};
            boolean overlaps = true;
            for (int other = 0; other < 3; other++) {
                if (other != axis && (oMax[other] - epsilon <= min[other] || oMin[other] + epsilon >= max[other])) {
                    overlaps = false;
                }
            }
            if (!overlaps) continue;
            if (move > 0 && oMin[axis] >= max[axis] - epsilon) {
                move = Math.min(move, oMin[axis] - max[axis]);
            } else if (move < 0 && oMax[axis] <= min[axis] + epsilon) {
                move = Math.max(move, oMax[axis] - min[axis]);
            }
        }
        return move;
    }
}
