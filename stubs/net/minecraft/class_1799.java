// Stand-in for Minecraft's item.ItemStack (class_1799) so the mod can run without the game; not the real class.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

/** An item, a count and the stack's components (values set on it by component type). */
public final class class_1799 {
    /** EMPTY */
    public static final class_1799 field_8037 = new class_1799(class_1802.field_8162, 0);

    private final class_1792 item;
    private final int count;
    private final Map<class_9331<?>, Object> components = new LinkedHashMap<>();

    public class_1799(class_1935 item) {
        this(item, 1);
    }

    public class_1799(class_1935 item, int count) {
        this.item = item == null ? class_1802.field_8162 : item.method_8389();
        this.count = count;
    }

    /** getItem */
    public class_1792 method_7909() {
        return method_7960() ? class_1802.field_8162 : item;
    }

    /** getCount */
    public int method_7947() {
        return method_7960() ? 0 : count;
    }

    /** isEmpty */
    public boolean method_7960() {
        return item == class_1802.field_8162 || count <= 0;
    }

    /** copy: the same item, count and components (the empty stack copies to itself) */
    public class_1799 method_7972() {
        if (method_7960()) return field_8037;
        class_1799 copy = new class_1799(item, count);
        copy.components.putAll(components);
        return copy;
    }

    /** areEqual: same item, count and components */
    public static boolean method_7973(class_1799 a, class_1799 b) {
        if (a == b) return true;
        if (a.method_7960() || b.method_7960()) return a.method_7960() && b.method_7960();
        return a.item == b.item && a.count == b.count && a.components.equals(b.components);
    }

    /** set: gives the component a value (null removes it) and returns the previous one */
    @SuppressWarnings("unchecked")
    public <T> T method_57379(class_9331<T> type, T value) {
        if (this == field_8037) throw new UnsupportedOperationException("The empty stack has no components to set");
        return (T) (value == null ? components.remove(type) : components.put(type, value));
    }

    /** get: the component's value, or null */
    @SuppressWarnings("unchecked")
    public <T> T method_58694(class_9331<T> type) {
        // Only values set on this stack are seen here, while the game also falls back to the
        // item's default components.
        return (T) components.get(type);
    }

    /** contains */
    public boolean method_57826(class_9331<?> type) {
        return components.containsKey(type);
    }

    @Override
    public String toString() {
        return method_7947() + " " + method_7909() + (components.isEmpty() ? "" : " " + components);
    }
}
