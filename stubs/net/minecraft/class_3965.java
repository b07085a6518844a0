// Stand-in for Minecraft's BlockHitResult (class_3965) so the mod can run without the game; not the real class.
package net.minecraft;

/** A ray result against blocks: a block hit, or a miss that ends at the ray's end. */
public class class_3965 extends class_239 {
    private final class_2338 blockPos;
    private final boolean missed;

    /** A hit on the block at {@code blockPos}, at the point {@code pos}. */
    public class_3965(class_243 pos, class_2338 blockPos) {
        this(pos, blockPos, false);
    }

    private class_3965(class_243 pos, class_2338 blockPos, boolean missed) {
        super(pos);
        this.blockPos = blockPos;
        this.missed = missed;
    }

    /** createMissed: nothing was hit; {@code pos} is the ray's end. */
    public static class_3965 method_17778(class_243 pos, class_2338 blockPos) {
        // No face direction is taken here; the game's missed result also takes one.
        return new class_3965(pos, blockPos, true);
    }

    @Override
    public class_240 method_17783() {
        return missed ? class_240.field_1333 : class_240.field_1332;
    }

    public class_2338 method_17777() {
        return blockPos;
    }

    @Override
    public String toString() {
        return "BlockHitResult{" + method_17783() + " at " + pos + ", block " + blockPos + "}";
    }
}
