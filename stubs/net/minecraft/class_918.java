// Stand-in for Minecraft's ItemRenderer (class_918) so the mod can run without the game; not the real class.
package net.minecraft;

import java.util.List;

/** Draws item quads. */
public class class_918 {
    private class_918() {
    }

    /**
     * renderItem: emits the quads into the consumer the provider gives for the type. The stand-in's quads
     * carry no tint index, so the tints are not applied; nor is a glint drawn.
     */
    public static void method_62476(class_811 displayContext, class_4587 poses, class_4597 provider, int light,
                                    int overlay, int[] tints, List<class_630.class_593> quads, class_1921 type,
                                    class_10444.class_10445 foil) {
        class_4588 vertices = provider.method_73477(type);
        class_4587.class_4665 pose = poses.method_23760();
        for (class_630.class_593 quad : quads) quad.emit(pose, vertices, light, overlay, -1);
    }
}
