// Stand-in for Minecraft's HitResult (class_239) so the mod can run without the game; not the real class.
package net.minecraft;

/** Where a ray stopped, and what kind of thing it hit. */
public abstract class class_239 {
    protected final class_243 pos;

    protected class_239(class_243 pos) {
        this.pos = pos;
    }

    public abstract class_240 method_17783();

    public class_243 method_17784() {
        return pos;
    }

    /** Stand-in for HitResult$Type. */
    public enum class_240 {
        /** MISS */
        field_1333,
        /** BLOCK */
        field_1332,
        /** ENTITY */
        field_1331
    }
}
