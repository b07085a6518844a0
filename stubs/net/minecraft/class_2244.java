// Stand-in for Minecraft's block.BedBlock (class_2244) so the mod can run without the game; not the real class.
package net.minecraft;

/** A bed: a block 9/16 high. */
public class class_2244 extends class_2248 {
    /** Host side: a bed (register it with the block registry to give it an id). */
    public class_2244() {
        super(class_259.method_1081(0.0, 0.0, 0.0, 1.0, 9.0 / 16.0, 1.0));
    }
}
