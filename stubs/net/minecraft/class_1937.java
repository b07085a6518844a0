// Stand-in for Minecraft's world.World (class_1937) so the mod can run without the game; not the real class.
package net.minecraft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * An in-memory level: block states by position (air unless set), entities by id, a game time that only
 * the host moves, and a record of the sounds played and the particles added in it.
 */
public abstract class class_1937 {
    private final Map<class_2338, class_2680> blocks = new HashMap<>();
    private final Map<Integer, class_1297> entities = new LinkedHashMap<>();
    private final class_5321<class_1937> dimension;
    private long time;

    /** What {@link #method_8486} was given, oldest first (host side: read it to show the sounds). */
    public final List<PlayedSound> playedSounds = new ArrayList<>();
    /** What {@link #method_8406} was given, oldest first (host side: read it to show the particles). */
    public final List<AddedParticle> addedParticles = new ArrayList<>();

    public record PlayedSound(double x, double y, double z, class_3414 sound, class_3419 category,
            float volume, float pitch, boolean useDistance) {
    }

    public record AddedParticle(class_2394 effect, double x, double y, double z,
            double velocityX, double velocityY, double velocityZ) {
    }

    protected class_1937(class_5321<class_1937> dimension) {
        this.dimension = dimension;
    }

    /** getRegistryKey: the dimension */
    public class_5321<class_1937> method_27983() {
        return dimension;
    }

    /** The game time in ticks; it stays where the host puts it. */
    public long method_75260() {
        return time;
    }

    /** Host side: sets the game time. */
    public void setTime(long time) {
        this.time = time;
    }

    /** getBlockState: air where nothing was set */
    public class_2680 method_8320(class_2338 pos) {
        class_2680 state = blocks.get(pos);
        return state != null ? state : class_2246.field_10124.method_9564();
    }

    /** setBlockState (host side; the flags are accepted and ignored): true when the state changed */
    public boolean method_8652(class_2338 pos, class_2680 state, int flags) {
        class_2680 old = state.method_26215() ? blocks.remove(pos) : blocks.put(pos, state);
        return old != state && !(old == null && state.method_26215());
    }

    /** getEntityById */
    public class_1297 method_8469(int id) {
        return entities.get(id);
    }

    /** Puts the entity in the level under its id (an entity already there under that id is replaced). */
    protected void addEntityToLevel(class_1297 entity) {
        entities.put(entity.method_5628(), entity);
    }

    /** Called when an entity of this level is discarded: it leaves the level. */
    void entityRemoved(class_1297 entity) {
        entities.remove(entity.method_5628(), entity);
    }

    /** A copy of the entities in the level, in the order they were added. */
    protected List<class_1297> entities() {
        return List.copyOf(entities.values());
    }

    /** getEntitiesByClass: the entities of the class whose box meets the box and that pass the test */
    public <T extends class_1297> List<T> method_8390(Class<T> type, class_238 box, Predicate<? super T> predicate) {
        List<T> found = new ArrayList<>();
        for (class_1297 entity : entities()) {
            if (type.isInstance(entity) && touches(entity.method_5829(), box)) {
                T typed = type.cast(entity);
                if (predicate.test(typed)) found.add(typed);
            }
        }
        return found;
    }

    /** getBlockCollisions: the collision shapes, moved to their positions, of the blocks the box meets */
    public Iterable<class_265> method_20812(class_1297 entity, class_238 box) {
        List<class_265> shapes = new ArrayList<>();
        int x0 = (int) Math.floor(box.field_1323), x1 = (int) Math.floor(box.field_1320);
        int y0 = (int) Math.floor(box.field_1322) - 1, y1 = (int) Math.floor(box.field_1325);
        int z0 = (int) Math.floor(box.field_1321), z1 = (int) Math.floor(box.field_1324);
        if ((long) (x1 - x0 + 1) * (y1 - y0 + 1) * (z1 - z0 + 1) > blocks.size()) {
            for (Map.Entry<class_2338, class_2680> entry : blocks.entrySet()) {
                addShape(shapes, entry.getKey(), entry.getValue(), box);
            }
            return shapes;
        }
        for (int x = x0; x <= x1; x++) {
            for (int y = y0; y <= y1; y++) {
                for (int z = z0; z <= z1; z++) {
                    class_2338 pos = new class_2338(x, y, z);
                    class_2680 state = blocks.get(pos);
                    if (state != null) addShape(shapes, pos, state, box);
                }
            }
        }
        return shapes;
    }

    private void addShape(List<class_265> shapes, class_2338 pos, class_2680 state, class_238 box) {
        class_265 shape = state.method_26220(this, pos)
                .method_1096(pos.method_10263(), pos.method_10264(), pos.method_10260());
        for (class_238 part : shape.method_1090()) {
            if (touches(part, box)) {
                shapes.add(shape);
                return;
            }
        }
    }

    private static boolean touches(class_238 a, class_238 b) {
        return a.field_1323 < b.field_1320 && a.field_1320 > b.field_1323
                && a.field_1322 < b.field_1325 && a.field_1325 > b.field_1322
                && a.field_1321 < b.field_1324 && a.field_1324 > b.field_1321;
    }

    /**
     * raycast: the first block box the segment enters (collision and outline shapes are the same in the
     * stand-in's blocks, and fluids are never hit), or a miss at the segment's end.
     */
    public class_3965 method_17742(class_3959 context) {
        class_243 start = context.method_17750();
        class_243 end = context.method_17747();
        class_238 reach = new class_238(start, end);
        class_243 nearest = null;
        class_2338 nearestPos = null;
        double nearestDistance = Double.POSITIVE_INFINITY;
        for (Map.Entry<class_2338, class_2680> entry : blocks.entrySet()) {
            class_2338 pos = entry.getKey();
            if (pos.method_10263() + 1 < reach.field_1323 || pos.method_10263() > reach.field_1320
                    || pos.method_10264() + 1 < reach.field_1322 || pos.method_10264() > reach.field_1325
                    || pos.method_10260() + 1 < reach.field_1321 || pos.method_10260() > reach.field_1324) {
                continue;
            }
            class_265 shape = entry.getValue().method_26220(this, pos)
                    .method_1096(pos.method_10263(), pos.method_10264(), pos.method_10260());
            for (class_238 part : shape.method_1090()) {
                class_243 hit = part.method_992(start, end).orElse(null);
                if (hit == null) continue;
                double distance = hit.method_1025(start);
                if (distance < nearestDistance) {
                    nearestDistance = distance;
                    nearest = hit;
                    nearestPos = pos;
                }
            }
        }
        if (nearest == null) {
            return class_3965.method_17778(end, class_2338.method_49637(end.field_1352, end.field_1351, end.field_1350));
        }
        return new class_3965(nearest, nearestPos);
    }

    /** playSound (heard only here, on the client): recorded */
    public void method_8486(double x, double y, double z, class_3414 sound, class_3419 category, float volume,
            float pitch, boolean useDistance) {
        playedSounds.add(new PlayedSound(x, y, z, sound, category, volume, pitch, useDistance));
    }

    /** addParticle: recorded */
    public void method_8406(class_2394 effect, double x, double y, double z, double velocityX, double velocityY,
            double velocityZ) {
        addedParticles.add(new AddedParticle(effect, x, y, z, velocityX, velocityY, velocityZ));
    }
}
