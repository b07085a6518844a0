// Stand-in for Minecraft's DisplayEntityRenderer (class_8138) so the mod can run without the game; not the real class.
package net.minecraft;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Draws display entities: applies the display's transformation, then the kind draws its block, item or
 * text. The stand-in has no camera orientation, so billboard modes are not applied.
 */
public abstract class class_8138<T extends class_8113, S extends class_8138.DisplayState> extends class_897<T, S> {
    protected class_8138() {
        super(0.0F);
    }

    @Override
    public void method_62355(T display, S state, float tickDelta) {
        super.method_62355(display, state, tickDelta);
        state.display = display.method_49777();
        state.tickDelta = tickDelta;
        method_62407(display, state, tickDelta);
    }

    /** updateRenderState of the kind: fills in what it shows */
    protected abstract void method_62407(T display, S state, float tickDelta);

    @Override
    public void method_3936(S state, class_4587 poses, class_11659 collector, class_12075 camera) {
        // A display is drawn only once its render state has been built.
        if (state.display == null) return;
        Matrix4f transform = state.display.comp_1328().method_48888(state.tickDelta).method_22936();
        poses.method_22903();
        class_4587.class_4665 pose = poses.method_23760();
        pose.method_23761().mul(transform);
        if (Math.abs(transform.determinant3x3()) > 1.0E-12F) {
            pose.method_23762().mul(transform.normal(new Matrix3f()));
        }
        method_49054(state, poses, collector, state.field_61820, state.tickDelta);
        poses.method_22909();
    }

    /** render of the kind, at the display's transformation */
    protected abstract void method_49054(S state, class_4587 poses, class_11659 collector, int light, float tickDelta);

    /** The render state common to displays: the display's own render state and the partial tick. */
    public static class DisplayState extends class_10017 {
        /** The display's render state (transformation), or null before it was first built. */
        public class_8113.class_8229 display;
        public float tickDelta;
    }

    /** Stand-in for DisplayEntityRenderer$BlockDisplayEntityRenderer: draws the block's model. */
    public static class class_8139 extends class_8138<class_8113.class_8115, class_10003> {
        @Override
        public class_10003 createRenderState() {
            return new class_10003();
        }

        @Override
        protected void method_62407(class_8113.class_8115 display, class_10003 state, float tickDelta) {
            state.field_53273 = new class_8113.class_8115.class_8225(display.method_48884());
        }

        @Override
        protected void method_49054(class_10003 state, class_4587 poses, class_11659 collector, int light,
                                    float tickDelta) {
            if (state.field_53273 == null) return;
            class_1087 model = class_310.method_1551().method_1541().method_3349(state.field_53273.comp_1319());
            collector.method_73483(poses, class_12249.method_75994(class_1059.field_5275),
                    (pose, vertices) -> class_778.method_3367(pose, vertices, model, 1.0F, 1.0F, 1.0F, light,
                            class_4608.field_21444));
        }
    }

    /** Draws an item display's stack. */
    public static class ItemDisplayRenderer extends class_8138<class_8113.class_8122, ItemDisplayRenderer.State> {
        @Override
        public State createRenderState() {
            return new State();
        }

        @Override
        protected void method_62407(class_8113.class_8122 display, State state, float tickDelta) {
            // This is always FIXED, whatever mode was set on the display, while the game places
            // the item by the display's own mode.
            state.item.update(display.method_48900(), class_811.field_4319);
        }

        @Override
        protected void method_49054(State state, class_4587 poses, class_11659 collector, int light, float tickDelta) {
            state.item.method_65604(poses, collector, light, class_4608.field_21444, 0);
        }

        public static class State extends DisplayState {
            public final class_10444 item = new class_10444();
        }
    }

    /** Draws a text display's text. */
    public static class TextDisplayRenderer extends class_8138<class_8113.class_8123, TextDisplayRenderer.State> {
        @Override
        public State createRenderState() {
            return new State();
        }

        @Override
        protected void method_62407(class_8113.class_8123 display, State state, float tickDelta) {
            state.text = display.method_48915();
        }

        @Override
        protected void method_49054(State state, class_4587 poses, class_11659 collector, int light, float tickDelta) {
            // Only the text and light reach the drawing, so the line width, opacity, background
            // and flags set on the display have no effect here, unlike in the game.
            collector.submitText(poses, state.text, light);
        }

        public static class State extends DisplayState {
            public class_2561 text;
        }
    }
}
