// Stand-in for Minecraft's ParticleEffect (class_2394) so the mod can run without the game; not the real class.
package net.minecraft;

/** A particle to spawn: its type and parameters. Spawned particles are recorded by the stand-ins. */
public interface class_2394 {
    /** getType */
    class_2396<?> method_10295();
}
