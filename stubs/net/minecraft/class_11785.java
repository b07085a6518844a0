// Stand-in for Minecraft's OrderedSubmitNodeCollector (class_11785) so the mod can run without the game; not the real class.
package net.minecraft;

import java.util.List;

/** Takes what is to be drawn this frame: models, items, texts and custom geometry. */
public interface class_11785 {
    /** submitCustomGeometry: the geometry is drawn with the type at the current pose */
    void method_73483(class_4587 poses, class_1921 type, class_11659.class_11660 geometry);

    /** A model posed from the state, drawn at the current pose (through the sprite's region when one is given). */
    <S> void submitModel(class_3879<? super S> model, S state, class_4587 poses, class_1921 type, int light,
                         int overlay, int color, class_1058 sprite, int outlineColor);

    /** Item quads drawn at the current pose. */
    void submitItem(class_4587 poses, class_811 displayContext, int light, int overlay, int outlineColor,
                    int[] tints, List<class_630.class_593> quads, class_1921 type, class_10444.class_10445 foil);

    /** A text (name label or text display) drawn at the current pose. */
    void submitText(class_4587 poses, class_2561 text, int light);
}
