// Stand-in for Minecraft's block.BlockState (class_2680) so the mod can run without the game; not the real class.
package net.minecraft;

/** A block state; the stand-in's blocks have a single state each, with no properties. */
public final class class_2680 {
    private final class_2248 block;

    class_2680(class_2248 block) {
        this.block = block;
    }

    /** getBlock */
    public class_2248 method_26204() {
        return block;
    }

    /** isAir */
    public boolean method_26215() {
        return block == class_2246.field_10124;
    }

    /** isOf */
    public boolean method_27852(class_2248 other) {
        return block == other;
    }

    /** getCollisionShape: the block's boxes, in block-local units */
    public class_265 method_26220(class_1937 level, class_2338 pos) {
        // Level and position are ignored here; the game passes them on to the block.
        return block.shape();
    }

    @Override
    public String toString() {
        return "Block{" + block + "}";
    }
}
