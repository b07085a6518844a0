// Stand-in for Minecraft's item.Items (class_1802) so the mod can run without the game; not the real class.
package net.minecraft;

/** The items the mod names, registered in the item registry under their game ids. */
public final class class_1802 {
    /** AIR: the item of an empty stack, and what unknown ids give */
    public static final class_1792 field_8162 = register("air");
    public static final class_1792 field_8407 = register("paper");
    public static final class_1792 field_8620 = register("iron_ingot");
    public static final class_1792 field_8288 = register("totem_of_undying");
    public static final class_1792 field_8814 = register("fire_charge");
    public static final class_1792 field_8450 = register("firework_star");
    public static final class_1792 field_8577 = register("leather_chestplate");
    public static final class_1792 field_8153 = register("feather");
    public static final class_1792 field_8634 = register("ender_pearl");
    public static final class_1792 field_8449 = register("ender_eye");
    public static final class_1792 field_8251 = register("compass");
    public static final class_1792 field_8137 = register("nether_star");
    public static final class_1792 field_8056 = register("end_rod");
    public static final class_1792 field_8077 = register("barrier");
    public static final class_1792 field_8081 = register("packed_ice");
    public static final class_1792 field_8494 = register("gold_block");
    public static final class_1792 field_8575 = register("player_head");
    public static final class_1792 field_8782 = register("anvil");
    public static final class_1792 field_8858 = register("sand");
    public static final class_1792 field_20395 = register("stone_bricks");
    public static final class_1792 field_22016 = register("soul_lantern");
    public static final class_1792 field_27051 = register("lightning_rod");

    private class_1802() {
    }

    private static class_1792 register(String path) {
        return class_7923.field_41178.register(class_2960.method_60656(path), new class_1792());
    }
}
