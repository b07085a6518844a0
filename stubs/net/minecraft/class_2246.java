// Stand-in for Minecraft's block.Blocks (class_2246) so the mod can run without the game; not the real class.
package net.minecraft;

/** The blocks the mod names (and stone for the host's floors), registered under their game ids. */
public final class class_2246 {
    /** AIR: what an unset position holds */
    public static final class_2248 field_10124 = register("air", class_259.method_1073());
    /** STONE (host side: a plain floor block) */
    public static final class_2248 field_10340 = cube("stone");
    public static final class_2248 field_10075 = cube("dark_oak_planks");
    public static final class_2248 field_10010 = cube("dark_oak_log");
    public static final class_2248 field_10374 = cube("stripped_dark_oak_wood");
    public static final class_2248 field_10170 = cube("green_wool");
    public static final class_2248 field_10222 = cube("light_gray_wool");
    public static final class_2248 field_10446 = cube("white_wool");
    public static final class_2248 field_10172 = cube("light_gray_concrete");
    public static final class_2248 field_10174 = cube("sea_lantern");
    public static final class_2248 field_10295 = cube("ice");
    public static final class_2248 field_10445 = cube("cobblestone");
    public static final class_2248 field_10102 = cube("sand");
    /**
     * The anvil is a full cube here, but the game's anvil shape is narrower than a block.
     */
    public static final class_2248 field_10535 = cube("anvil");
    public static final class_2248 field_23152 = cube("respawn_anchor");

    static {
        // The other game blocks the mod names: its figures' parts and the catalog's props (flowers have no collision)
        for (String path : ("black_concrete blackstone blue_concrete bone_block coal_block gold_block iron_block"
                + " light_blue_stained_glass light_blue_wool magenta_concrete purple_concrete red_concrete"
                + " red_stained_glass red_terracotta red_wool redstone_block white_concrete yellow_concrete"
                + " yellow_terracotta").split(" ")) cube(path);
        for (String path : new String[] {"dandelion", "poppy"}) register(path, class_259.method_1073());
    }

    private class_2246() {
    }

    private static class_2248 cube(String path) {
        return register(path, class_259.method_1077());
    }

    private static class_2248 register(String path, class_265 shape) {
        return class_7923.field_41175.register(class_2960.method_60656(path), new class_2248(shape));
    }
}
