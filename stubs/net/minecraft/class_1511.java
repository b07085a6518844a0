// Stand-in for Minecraft's entity.decoration.EndCrystalEntity (class_1511) so the mod can run without the game; not the real class.
package net.minecraft;

/** An end crystal; the mod only checks for one when the local player attacks an entity. */
public class class_1511 extends class_1297 {
    private static final class_1299<class_1511> END_CRYSTAL = new class_1299<>("End Crystal", null, 2.0, 2.0, 1.7);

    /** Host side: a crystal standing at the position. */
    public class_1511(class_1937 level, double x, double y, double z) {
        super(END_CRYSTAL, level);
        method_5814(x, y, z);
    }
}
