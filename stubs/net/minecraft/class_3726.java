// Stand-in for Minecraft's ShapeContext (class_3726) so the mod can run without the game; not the real class.
package net.minecraft;

/** Who is asking for a block shape; the stand-in only tells "nobody" from an entity. */
@FunctionalInterface
public interface class_3726 {
    /** The absent context (no entity). */
    static class_3726 method_16194() {
        return () -> null;
    }

    /** The entity this context was made for, or null for the absent context. */
    class_1297 entity();
}
