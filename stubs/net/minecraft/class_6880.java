// Stand-in for Minecraft's RegistryEntry (class_6880) so the mod can run without the game; not the real class.
package net.minecraft;

/** A holder of a registry entry; some sound constants are given this way. */
public interface class_6880<T> {
    T comp_349();

    /** Stand-in for RegistryEntry$Reference. */
    record class_6883<T>(T comp_349) implements class_6880<T> {
    }
}
