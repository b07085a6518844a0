// Stand-in for Minecraft's BlockModelRenderer (class_778) so the mod can run without the game; not the real class.
package net.minecraft;

/** Draws block models. */
public class class_778 {
    private class_778() {
    }

    /** render: emits every quad of the model at the pose, coloured by the given red, green and blue (0 to 1) */
    public static void method_3367(class_4587.class_4665 pose, class_4588 vertices, class_1087 model,
                                   float red, float green, float blue, int light, int overlay) {
        int color = 0xFF000000 | channel(red) << 16 | channel(green) << 8 | channel(blue);
        for (class_630.class_593 quad : model.quads()) quad.emit(pose, vertices, light, overlay, color);
    }

    private static int channel(float value) {
        return Math.round(Math.clamp(value, 0.0F, 1.0F) * 255.0F);
    }
}
