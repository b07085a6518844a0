// Stand-in for Minecraft's Registry (class_2378) so the mod can run without the game; not the real class.
package net.minecraft;

import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

/** Entries by id and ids by entry. */
public class class_2378<T> {
    private final Map<class_2960, T> byId = new LinkedHashMap<>();
    private final Map<T, class_2960> idOf = new IdentityHashMap<>();
    private final String entriesClass;
    private final Function<class_2960, T> vanillaEntry;
    private boolean bootstrapped;

    /**
     * @param entriesClass class whose static fields register the entries (loaded on first lookup, as the
     *                     game's bootstrap loads every registry at start), or null
     * @param vanillaEntry makes an entry the stand-in does not list but the game has, or null
     */
    class_2378(String entriesClass, Function<class_2960, T> vanillaEntry) {
        this.entriesClass = entriesClass;
        this.vanillaEntry = vanillaEntry;
    }

    /** Adds an entry (used by the stand-ins that hold the game's entries, such as items and blocks). */
    public synchronized <V extends T> V register(class_2960 id, V value) {
        T old = byId.putIfAbsent(id, value);
        if (old != null && old != value) throw new IllegalStateException("Duplicate registration of " + id);
        idOf.put(value, id);
        return value;
    }

    /** getId: the entry's id, or null when it is not registered. */
    public synchronized class_2960 method_10221(T value) {
        bootstrap();
        return idOf.get(value);
    }

    /** containsId */
    public synchronized boolean method_10250(class_2960 id) {
        bootstrap();
        return byId.containsKey(id);
    }

    /** get: the entry with the id, or null. */
    public synchronized T method_63535(class_2960 id) {
        bootstrap();
        T value = byId.get(id);
        // The game's registries never add entries on lookup; this one makes, registers and returns
        // one for a missing id.
        if (value == null && vanillaEntry != null) {
            value = vanillaEntry.apply(id);
            if (value != null) register(id, value);
        }
        return value;
    }

    private void bootstrap() {
        if (bootstrapped || entriesClass == null) return;
        bootstrapped = true;
        try {
            Class.forName(entriesClass, true, class_2378.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("Registry entries class missing: " + entriesClass, e);
        }
    }
}
