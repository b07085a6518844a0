// Stand-in for Minecraft's DefaultedRegistry (class_7922) so the mod can run without the game; not the real class.
package net.minecraft;

/** A registry that answers unknown ids with its default entry (air), as the item and block registries do. */
public class class_7922<T> extends class_2378<T> {
    private final class_2960 defaultId;

    class_7922(class_2960 defaultId, String entriesClass) {
        super(entriesClass, null);
        this.defaultId = defaultId;
    }

    @Override
    public synchronized class_2960 method_10221(T value) {
        class_2960 id = super.method_10221(value);
        return id == null ? defaultId : id;
    }

    @Override
    public synchronized T method_63535(class_2960 id) {
        T value = super.method_63535(id);
        return value != null || id.equals(defaultId) ? value : super.method_63535(defaultId);
    }
}
