// Stand-in for Minecraft's entity.data.DataTracker (class_2945) so the mod can run without the game; not the real class.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

/** An entity's synchronised values, keyed by tracked data; an unset key reads as its initial value. */
public final class class_2945 {
    private final Map<class_2940<?>, Object> values = new HashMap<>();

    /** set */
    public <T> void method_12778(class_2940<T> key, T value) {
        values.put(key, value);
    }

    /** get */
    @SuppressWarnings("unchecked")
    public <T> T method_12789(class_2940<T> key) {
        return values.containsKey(key) ? (T) values.get(key) : key.initialValue();
    }
}
