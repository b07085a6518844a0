// Stand-in for Minecraft's ItemStackRenderState (class_10444) so the mod can run without the game; not the real class.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * An item ready to draw: the stand-in shows every item as a flat square of its texture, one sixteenth as
 * thick as it is wide, centred on the origin (16 pixels = one block), drawn with a cut-out type of that
 * texture.
 */
public class class_10444 {
    private final List<class_630.class_593> quads = new ArrayList<>();
    private class_811 displayContext = class_811.field_4319;
    private class_1921 renderType;

    /**
     * Host side (the item model manager's job in the game): shows the stack as held in the given context,
     * or nothing for an empty stack.
     */
    public void update(class_1799 stack, class_811 context) {
        quads.clear();
        displayContext = context;
        renderType = null;
        if (stack.method_7960()) return;
        class_2960 item = class_7923.field_41178.method_10221(stack.method_7909());
        renderType = class_12249.method_75994(class_2960.method_60655(item.method_12836(), "textures/item/" + item.method_12832() + ".png"));
        // Held items show at about half size, as the game's flat item models do in hand.
        float half = context == class_811.field_4319 ? 8.0F : 4.4F;
        quads.add(square(half, half / 16.0F, new Vector3f(0.0F, 0.0F, 1.0F), false));
        quads.add(square(half, -half / 16.0F, new Vector3f(0.0F, 0.0F, -1.0F), true));
    }

    private static class_630.class_593 square(float half, float z, Vector3f normal, boolean back) {
        // Items are drawn with +Y up; the texture's top row is at the top.
        class_630.class_618 topLeft = new class_630.class_618(new Vector3f(-half, half, z), back ? 1.0F : 0.0F, 0.0F);
        class_630.class_618 topRight = new class_630.class_618(new Vector3f(half, half, z), back ? 0.0F : 1.0F, 0.0F);
        class_630.class_618 bottomRight = new class_630.class_618(new Vector3f(half, -half, z), back ? 0.0F : 1.0F, 1.0F);
        class_630.class_618 bottomLeft = new class_630.class_618(new Vector3f(-half, -half, z), back ? 1.0F : 0.0F, 1.0F);
        class_630.class_618[] corners = back
                ? new class_630.class_618[] {topLeft, topRight, bottomRight, bottomLeft}
                : new class_630.class_618[] {topLeft, bottomLeft, bottomRight, topRight};
        return new class_630.class_593(corners, normal);
    }

    /** isEmpty */
    public boolean method_65606() {
        return quads.isEmpty();
    }

    /** render: submits the item's quads to the collector at the pose */
    public void method_65604(class_4587 poses, class_11659 collector, int light, int overlay, int outlineColor) {
        if (method_65606()) return;
        collector.submitItem(poses, displayContext, light, overlay, outlineColor, new int[0], List.copyOf(quads),
                renderType, class_10445.field_55341);
    }

    /** visitExtents: every corner of the item's quads, in blocks */
    public void method_67991(Consumer<Vector3fc> visitor) {
        for (class_630.class_593 quad : quads) {
            for (class_630.class_618 vertex : quad.comp_3184()) {
                visitor.accept(new Vector3f(vertex.method_74250(), vertex.method_74251(), vertex.method_74252()));
            }
        }
    }

    /** Stand-in for ItemStackRenderState$FoilType: the enchantment glint drawn over an item. */
    public enum class_10445 {
        /** NONE */
        field_55341
    }
}
