// Stand-in for Minecraft's RegistryKey (class_5321) so the mod can run without the game; not the real class.
package net.minecraft;

/** The id of an entry together with the id of its registry. */
public final class class_5321<T> {
    private final class_2960 registry;
    private final class_2960 value;

    public class_5321(class_2960 registry, class_2960 value) {
        this.registry = registry;
        this.value = value;
    }

    /** getValue: the entry's id. */
    public class_2960 method_29177() {
        return value;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof class_5321<?> key && key.registry.equals(registry) && key.value.equals(value);
    }

    @Override
    public int hashCode() {
        return 31 * registry.hashCode() + value.hashCode();
    }

    @Override
    public String toString() {
        return "ResourceKey[" + registry + " / " + value + "]";
    }
}
