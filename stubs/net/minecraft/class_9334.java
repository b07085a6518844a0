// Stand-in for Minecraft's DataComponentTypes (class_9334) so the mod can run without the game; not the real class.
package net.minecraft;

/** The item stack components the mod reads or writes. */
public final class class_9334 {
    /** ITEM_MODEL: the id of the item model to draw. */
    public static final class_9331<class_2960> field_54199 = new class_9331<>("minecraft:item_model");
    /** EQUIPPABLE */
    public static final class_9331<class_10192> field_54196 = new class_9331<>("minecraft:equippable");
    /** TRIM: the mod only copies it from stack to stack, so its value stays opaque here. */
    public static final class_9331<Object> field_49607 = new class_9331<>("minecraft:trim");
    /** ENCHANTMENT_GLINT_OVERRIDE */
    public static final class_9331<Boolean> field_49641 = new class_9331<>("minecraft:enchantment_glint_override");

    private class_9334() {
    }
}
