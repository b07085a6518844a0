// Stand-in for Minecraft's client.option.KeyBinding (class_304) so the mod can run without the game; not the real class.
package net.minecraft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A key mapping. Every mapping made is kept, as the game keeps them by id; a press of a key (host side:
 * {@link #method_1420}) adds a click to the mapping bound to it, and {@link #method_1436} takes one away.
 */
public class class_304 {
    private static final List<class_304> ALL = new ArrayList<>();
    private static final Map<class_3675.class_306, class_304> BY_KEY = new HashMap<>();

    private final String translationKey;
    private final class_3675.class_306 defaultKey;
    private final class_11900 category;
    private class_3675.class_306 boundKey;
    private boolean pressed;
    private int timesPressed;

    public class_304(String translationKey, int code, class_11900 category) {
        this(translationKey, class_3675.class_307.field_1668, code, category);
    }

    /** Host side: a mapping of another input type, such as the attack key on the left mouse button. */
    public class_304(String translationKey, class_3675.class_307 type, int code, class_11900 category) {
        this.translationKey = translationKey;
        this.defaultKey = type.method_1447(code);
        this.boundKey = defaultKey;
        this.category = category;
        // Two mappings with one id are both kept here; the game's table by id keeps only the later
        // one.
        ALL.add(this);
        BY_KEY.put(boundKey, this);
    }

    /** Host side (the game's onKeyPressed): a press of the key counts one click for the mapping bound to it. */
    public static void method_1420(class_3675.class_306 key) {
        class_304 mapping = BY_KEY.get(key);
        if (mapping != null) mapping.timesPressed++;
    }

    /** Rebuilds the key-to-mapping table after bound keys changed. */
    public static void method_1426() {
        BY_KEY.clear();
        for (class_304 mapping : ALL) BY_KEY.put(mapping.boundKey, mapping);
    }

    /** Host side: every mapping made so far, in order. */
    public static List<class_304> all() {
        return List.copyOf(ALL);
    }

    public boolean method_1436() {
        if (timesPressed == 0) return false;
        timesPressed--;
        return true;
    }

    public void method_23481(boolean pressed) {
        this.pressed = pressed;
    }

    /** Host side: whether the key is held down. */
    public boolean isPressed() {
        return pressed;
    }

    public class_3675.class_306 method_1429() {
        return defaultKey;
    }

    public void method_1422(class_3675.class_306 key) {
        boundKey = key;
    }

    /** Host side: the key the mapping is bound to now. */
    public class_3675.class_306 boundKey() {
        return boundKey;
    }

    /** Host side: the mapping's id, e.g. {@code key.deathanimation.open_menu}. */
    public String translationKey() {
        return translationKey;
    }

    public class_2561 method_16007() {
        return class_2561.method_43470(boundKey.displayName());
    }

    @Override
    public String toString() {
        return translationKey + " -> " + boundKey + " (" + category + ")";
    }

    /** Stand-in for KeyBinding$Category: the group a mapping is listed under. */
    public static final class class_11900 {
        private final class_2960 id;

        private class_11900(class_2960 id) {
            this.id = id;
        }

        public static class_11900 method_74698(class_2960 id) {
            return new class_11900(id);
        }

        @Override
        public String toString() {
            return id.toString();
        }
    }
}
