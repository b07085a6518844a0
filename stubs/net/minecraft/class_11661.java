// Stand-in for Minecraft's SubmitNodeStorage (class_11661) so the mod can run without the game; not the real class.
package net.minecraft;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Host side: the recording collector of one frame. Everything submitted is drawn at once into recording
 * vertex consumers, one per render type (models through {@link class_11683}, custom geometry by calling
 * its renderer, items through {@link class_918}); texts are kept. The host makes one per frame and reads
 * the counts afterwards.
 */
public class class_11661 implements class_11659 {
    private final class_4597.class_4598 buffers = new class_4597.class_4598();
    private final class_11683 modelRenderer = new class_11683();
    private final List<class_11670<?>> models = new ArrayList<>();
    private final List<class_2561> texts = new ArrayList<>();
    private int customGeometry;
    private int items;

    public class_11661() {
    }

    @Override
    public void method_73483(class_4587 poses, class_1921 type, class_11659.class_11660 geometry) {
        customGeometry++;
        // Unlike the game, which stores submits and draws them later in the frame.
        geometry.render(copy(poses), buffers.method_73477(type));
    }

    @Override
    public <S> void submitModel(class_3879<? super S> model, S state, class_4587 poses, class_1921 type, int light,
                                int overlay, int color, class_1058 sprite, int outlineColor) {
        class_11670<S> submit = new class_11670<>(copy(poses), model, state, light, overlay, color, sprite, outlineColor);
        models.add(submit);
        modelRenderer.method_73000(submit, type, buffers.method_73477(type), null, buffers);
    }

    @Override
    public void submitItem(class_4587 poses, class_811 displayContext, int light, int overlay, int outlineColor,
                           int[] tints, List<class_630.class_593> quads, class_1921 type, class_10444.class_10445 foil) {
        items++;
        class_918.method_62476(displayContext, poses, buffers, light, overlay, tints, quads, type, foil);
    }

    @Override
    public void submitText(class_4587 poses, class_2561 text, int light) {
        // Text is only kept here and never drawn, while the game renders it.
        texts.add(text);
    }

    private static class_4587.class_4665 copy(class_4587 poses) {
        class_4587 copy = new class_4587();
        copy.method_23760().method_66521(poses.method_23760());
        return copy.method_23760();
    }

    /** The models submitted, in order. */
    public List<class_11670<?>> modelSubmits() {
        return Collections.unmodifiableList(models);
    }

    public int customGeometrySubmits() {
        return customGeometry;
    }

    public int itemSubmits() {
        return items;
    }

    /** The texts submitted (name labels, text displays), in order. */
    public List<class_2561> texts() {
        return Collections.unmodifiableList(texts);
    }

    /** What was drawn with each render type. */
    public class_4597.class_4598 buffers() {
        return buffers;
    }

    /** The vertices drawn this frame, every render type together. */
    public int vertexCount() {
        return buffers.vertexCount();
    }

    /** Stand-in for SubmitNodeStorage$ModelSubmit: a model, the state it is posed from and how to draw it. */
    public record class_11670<S>(class_4587.class_4665 pose, class_3879<? super S> comp_4505, S comp_4506, int light,
                                 int overlay, int color, class_1058 sprite, int outlineColor) {
    }
}
