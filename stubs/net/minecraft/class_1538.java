// Stand-in for Minecraft's entity.LightningEntity (class_1538) so the mod can run without the game; not the real class.
package net.minecraft;

/** A lightning bolt; a cosmetic one only shows and sounds. */
public class class_1538 extends class_1297 {
    private boolean cosmetic;

    public class_1538(class_1299<? extends class_1538> type, class_1937 level) {
        super(type, level);
    }

    /** setCosmetic */
    public void method_29498(boolean cosmetic) {
        this.cosmetic = cosmetic;
    }
}
