// Stand-in for Minecraft's block.Block (class_2248) so the mod can run without the game; not the real class.
package net.minecraft;

/** A block: its shape (block-local boxes) and its one state; its id is the one it is registered under. */
public class class_2248 implements class_1935 {
    private final class_265 shape;
    private final class_2680 defaultState = new class_2680(this);

    /** Host side: a block with the given shape (class_259 makes full cubes, empty shapes and boxes). */
    public class_2248(class_265 shape) {
        this.shape = shape;
    }

    /** getDefaultState */
    public class_2680 method_9564() {
        return defaultState;
    }

    class_265 shape() {
        return shape;
    }

    /** asItem: the item registered under the block's id (air when there is none) */
    @Override
    public class_1792 method_8389() {
        return class_7923.field_41178.method_63535(class_7923.field_41175.method_10221(this));
    }

    @Override
    public String toString() {
        // The game prints Block{id}; this prints only the bare id.
        return String.valueOf(class_7923.field_41175.method_10221(this));
    }
}
