// Stand-in for Minecraft's entity.data.TrackedData (class_2940) so the mod can run without the game; not the real class.
package net.minecraft;

/** A key into an entity's data tracker; it carries the value an entity starts with. */
public final class class_2940<T> {
    private final T initialValue;

    public class_2940(T initialValue) {
        this.initialValue = initialValue;
    }

    public T initialValue() {
        return initialValue;
    }
}
