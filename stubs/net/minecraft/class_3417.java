// Stand-in for Minecraft's SoundEvents (class_3417) so the mod can run without the game; not the real class.
package net.minecraft;

/** The game's sounds that the mod names; each is the registry's entry for its id. */
public final class class_3417 {
    public static final class_3414 field_14548 = of("entity.skeleton.step");
    public static final class_3414 field_14572 = of("item.elytra.flying");
    public static final class_6880.class_6883<class_3414> field_14622 = reference("block.note_block.pling");
    public static final class_3414 field_14627 = of("entity.experience_orb.pickup");
    public static final class_3414 field_14650 = of("block.bubble_column.whirlpool_ambient");
    public static final class_3414 field_14699 = of("block.wooden_button.click_on");
    public static final class_3414 field_14702 = of("entity.firework_rocket.launch");
    public static final class_3414 field_14703 = of("block.beacon.activate");
    public static final class_3414 field_14706 = of("entity.player.attack.sweep");
    public static final class_3414 field_14737 = of("entity.generic.splash");
    public static final class_3414 field_14794 = of("entity.player.big_fall");
    public static final class_3414 field_14800 = of("entity.firework_rocket.blast");
    public static final class_3414 field_14833 = of("block.anvil.land");
    public static final class_3414 field_14843 = of("block.glass.place");
    public static final class_3414 field_14879 = of("entity.enderman.teleport");
    public static final class_3414 field_14919 = of("entity.slime.squish");
    public static final class_3414 field_14931 = of("item.totem.use");
    public static final class_3414 field_14956 = of("entity.lightning_bolt.impact");
    public static final class_3414 field_14999 = of("entity.player.attack.knockback");
    public static final class_3414 field_15008 = of("entity.villager.no");
    public static final class_3414 field_15048 = of("block.wool.fall");
    public static final class_3414 field_15074 = of("block.sand.break");
    public static final class_3414 field_15079 = of("entity.tnt.primed");
    public static final class_3414 field_15081 = of("block.glass.break");
    public static final class_3414 field_15082 = of("block.iron_trapdoor.close");
    public static final class_3414 field_15102 = of("block.fire.extinguish");
    public static final class_3414 field_15131 = of("block.iron_trapdoor.open");
    public static final class_3414 field_15134 = of("block.piston.extend");
    public static final class_6880.class_6883<class_3414> field_15152 = reference("entity.generic.explode");
    public static final class_6880.class_6883<class_3414> field_15204 = reference("block.note_block.hat");
    public static final class_3414 field_15211 = of("block.gravel.break");
    public static final class_3414 field_15226 = of("block.wool.place");
    public static final class_3414 field_15228 = of("block.piston.contract");
    public static final class_3414 field_17481 = of("item.book.page_turn");
    public static final class_3414 field_17604 = of("block.barrel.open");
    public static final class_3414 field_24064 = of("block.chain.step");
    public static final class_3414 field_26980 = of("block.amethyst_block.chime");
    public static final class_3414 field_38365 = of("entity.allay.ambient_with_item");
    // A sound newer than the mapping data at hand; its game id is not known to the stand-in.
    public static final class_3414 field_59992 = of("field_59992");

    private class_3417() {
    }

    private static class_3414 of(String path) {
        return class_7923.field_41172.method_63535(class_2960.method_60656(path));
    }

    private static class_6880.class_6883<class_3414> reference(String path) {
        return new class_6880.class_6883<>(of(path));
    }
}
