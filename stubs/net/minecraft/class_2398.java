// Stand-in for Minecraft's ParticleTypes (class_2398) so the mod can run without the game; not the real class.
package net.minecraft;

/** The game's particle types that the mod names. */
public final class class_2398 {
    public static final class_2400 field_11202 = simple("splash");
    public static final class_2400 field_11203 = simple("poof");
    public static final class_2400 field_11204 = simple("cloud");
    public static final class_2400 field_11205 = simple("crit");
    public static final class_2396<class_2388> field_11206 = new class_2396<>(class_2960.method_60656("falling_dust"));
    public static final class_2400 field_11207 = simple("end_rod");
    public static final class_2400 field_11211 = simple("happy_villager");
    public static final class_2400 field_11214 = simple("portal");
    public static final class_2396<class_2388> field_11217 = new class_2396<>(class_2960.method_60656("block"));
    public static final class_2400 field_11220 = simple("totem_of_undying");
    public static final class_2400 field_11221 = simple("explosion_emitter");
    public static final class_2400 field_11224 = simple("note");
    public static final class_2400 field_11240 = simple("flame");
    public static final class_2400 field_11241 = simple("bubble_pop");
    public static final class_2400 field_11248 = simple("firework");
    public static final class_2400 field_11251 = simple("smoke");
    public static final class_2400 field_23114 = simple("soul");
    public static final class_2400 field_23190 = simple("reverse_portal");
    public static final class_2400 field_28013 = simple("snowflake");
    public static final class_2400 field_29644 = simple("electric_spark");

    // The type of DustParticleEffect (the mod builds dust effects directly and never names it).
    static final class_2396<class_2390> DUST = new class_2396<>(class_2960.method_60656("dust"));

    private class_2398() {
    }

    /**
     * The game registers each type in its particle type registry; this only names it.
     */
    private static class_2400 simple(String path) {
        return new class_2400(class_2960.method_60656(path));
    }
}
