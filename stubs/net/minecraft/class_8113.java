// Stand-in for Minecraft's entity.decoration.DisplayEntity (class_8113) so the mod can run without the game; not the real class.
package net.minecraft;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * A display entity: a transformation, a billboard mode and a brightness, and a render state rebuilt from them
 * on the tick after one of them changes (or at once by whoever sets the render state, as the mod does).
 */
public class class_8113 extends class_1297 {
    private class_4590 transformation = new class_4590(new Vector3f(), new Quaternionf(), new Vector3f(1.0F), new Quaternionf());
    private class_8114 billboardMode = class_8114.field_42406;
    private class_8104 brightness;
    /** renderProperties: the state renderers read; null until first built */
    private class_8229 field_43184;
    /** renderingDataSet: the data changed since the render state was built */
    private boolean field_43185 = true;

    public class_8113(class_1299<?> type, class_1937 level) {
        super(type, level);
    }

    /** setTransformation */
    public void method_48849(class_4590 transformation) {
        this.transformation = transformation;
        field_43185 = true;
    }

    /** setBillboardMode */
    public void method_48847(class_8114 billboardMode) {
        this.billboardMode = billboardMode;
        field_43185 = true;
    }

    /** setBrightness (null lets the level's light through) */
    public void method_48846(class_8104 brightness) {
        this.brightness = brightness;
        field_43185 = true;
    }

    /** Marks the data as changed, for the kinds' own setters. */
    protected void dataChanged() {
        field_43185 = true;
    }

    /** getRenderState */
    public class_8229 method_49777() {
        return field_43184;
    }

    /** copyRenderState: a render state built from the current data */
    private class_8229 method_49774() {
        // Only the transformation goes into the render state here; the billboard mode and
        // brightness are dropped, while the game's render state carries both.
        class_4590 shown = transformation;
        return new class_8229(delta -> shown);
    }

    /**
     * refreshData: in the game this interpolates the kind's own render data; the stand-in's kinds have none
     * (renderers read the block, item and text directly), so there is nothing to refresh.
     */
    private void method_49776(boolean moved, float delta) {
    }

    @Override
    public void method_5773() {
        super.method_5773();
        if (field_43185) {
            field_43184 = method_49774();
            method_49776(true, 1.0F);
            field_43185 = false;
        }
    }

    /** Stand-in for entity.decoration.DisplayEntity$BillboardMode: how the display turns toward the camera. */
    public enum class_8114 {
        /** FIXED: keeps its own rotation */
        field_42406,
        /** CENTER: faces the camera */
        field_42409
    }

    /** Stand-in for entity.decoration.DisplayEntity$AbstractInterpolator: a value at a partial tick. */
    @FunctionalInterface
    public interface class_8118<T> {
        /** interpolate */
        T method_48888(float delta);
    }

    /**
     * Stand-in for entity.decoration.DisplayEntity$RenderState. The stand-in's displays never interpolate
     * (the mod sets no interpolation duration), so the transformation reads the same at every partial tick.
     */
    public record class_8229(class_8118<class_4590> comp_1328) {
    }

    /** Stand-in for entity.decoration.DisplayEntity$BlockDisplayEntity: shows a block state. */
    public static class class_8115 extends class_8113 {
        private class_2680 blockState = class_2246.field_10124.method_9564();

        public class_8115(class_1299<?> type, class_1937 level) {
            super(type, level);
        }

        /** setBlockState */
        public void method_48883(class_2680 state) {
            blockState = state;
            dataChanged();
        }

        /** getBlockState */
        public class_2680 method_48884() {
            return blockState;
        }

        /** Stand-in for entity.decoration.DisplayEntity$BlockDisplayEntity$Data: what a block display renders. */
        public record class_8225(class_2680 comp_1319) {
        }
    }

    /** Stand-in for entity.decoration.DisplayEntity$ItemDisplayEntity: shows an item stack. */
    public static class class_8122 extends class_8113 {
        private class_1799 stack = class_1799.field_8037;
        private class_811 mode;

        public class_8122(class_1299<?> type, class_1937 level) {
            super(type, level);
        }

        /** setItemStack */
        public void method_48897(class_1799 stack) {
            this.stack = stack;
            dataChanged();
        }

        /** getItemStack */
        public class_1799 method_48900() {
            return stack;
        }

        /** setTransformationMode: how the item model is placed (null: the default) */
        public void method_48896(class_811 mode) {
            this.mode = mode;
            dataChanged();
        }
    }

    /** Stand-in for entity.decoration.DisplayEntity$TextDisplayEntity: shows a text. */
    public static class class_8123 extends class_8113 {
        private class_2561 text = class_2561.method_43470("");
        private int lineWidth = 200;
        private byte textOpacity = -1;
        private int background = 0x40000000;
        private byte displayFlags;

        public class_8123(class_1299<?> type, class_1937 level) {
            super(type, level);
        }

        /** setText */
        public void method_48911(class_2561 text) {
            this.text = text;
            dataChanged();
        }

        /** getText */
        public class_2561 method_48915() {
            return text;
        }

        /** setLineWidth */
        public void method_48908(int lineWidth) {
            this.lineWidth = lineWidth;
            dataChanged();
        }

        /** setTextOpacity */
        public void method_48909(byte opacity) {
            textOpacity = opacity;
            dataChanged();
        }

        /** setBackground (ARGB) */
        public void method_48910(int background) {
            this.background = background;
            dataChanged();
        }

        /** setDisplayFlags (shadow, see-through, default background, alignment) */
        public void method_48912(byte flags) {
            displayFlags = flags;
            dataChanged();
        }
    }
}
