// Stand-in for Minecraft's item.ItemConvertible (class_1935) so the mod can run without the game; not the real class.
package net.minecraft;

/** Something an item stack can be made of: an item, or a block (through its item). */
public interface class_1935 {
    /** asItem */
    class_1792 method_8389();
}
