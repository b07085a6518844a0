// Stand-in for Minecraft's Registries (class_7923) so the mod can run without the game; not the real class.
package net.minecraft;

public final class class_7923 {
    /**
     * SOUND_EVENT. The stand-in lists only the sounds the mod names as constants; any other id in the
     * minecraft namespace is taken to be one of the game's sounds and made on first lookup.
     */
    public static final class_2378<class_3414> field_41172 = new class_2378<>(null,
            id -> id.method_12836().equals("minecraft") ? new class_3414(id) : null);

    /** BLOCK, filled by the block stand-ins (class_2246); unknown ids give air. */
    public static final class_7922<class_2248> field_41175 =
            new class_7922<>(class_2960.method_60656("air"), "net.minecraft.class_2246");

    /** ITEM, filled by the item stand-ins (class_1802); unknown ids give air. */
    public static final class_7922<class_1792> field_41178 =
            new class_7922<>(class_2960.method_60656("air"), "net.minecraft.class_1802");

    private class_7923() {
    }
}
