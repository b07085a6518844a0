// Stand-in for Minecraft's ComponentType (class_9331) so the mod can run without the game; not the real class.
package net.minecraft;

/** The key of one kind of item stack component, with the type of its value. */
public final class class_9331<T> {
    private final String id;

    class_9331(String id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return id;
    }
}
