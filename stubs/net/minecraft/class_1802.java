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

    static {
        // The other game items the mod names: the catalog's icons and props, and what a gold statue turns into gold
        for (String path : ("armor_stand beacon bone bowl brewing_stand cauldron clock glowstone_dust hopper iron_axe"
                + " iron_door iron_sword jack_o_lantern map pink_wool poppy pufferfish rabbit_foot red_carpet red_wool"
                + " redstone shears slime_ball stick tripwire_hook water_bucket white_concrete wind_charge apple carrot"
                + " charcoal coal cobbled_deepslate cobblestone copper_block copper_ingot copper_ore deepslate"
                + " deepslate_copper_ore deepslate_gold_ore deepslate_iron_ore diamond_block dirt gold_ingot gold_nugget"
                + " gold_ore golden_apple golden_carrot iron_block iron_nugget iron_ore netherite_block netherite_ingot"
                + " raw_copper raw_gold raw_iron stone golden_sword golden_axe golden_pickaxe golden_shovel golden_hoe"
                + " golden_spear golden_helmet golden_chestplate golden_leggings golden_boots").split(" ")) register(path);
    }

    private class_1802() {
    }

    private static class_1792 register(String path) {
        return class_7923.field_41178.register(class_2960.method_60656(path), new class_1792());
    }
}
