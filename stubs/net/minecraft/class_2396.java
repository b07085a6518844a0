// Stand-in for Minecraft's ParticleType (class_2396) so the mod can run without the game; not the real class.
package net.minecraft;

/** A kind of particle, named by its id. */
public class class_2396<T extends class_2394> {
    private final class_2960 id;

    class_2396(class_2960 id) {
        this.id = id;
    }

    // The id, for recording which particles were spawned.
    public class_2960 getId() {
        return id;
    }

    @Override
    public String toString() {
        return id.toString();
    }
}
