// Stand-in for Minecraft's SoundEvent (class_3414) so the mod can run without the game; not the real class.
package net.minecraft;

/** A sound by id; played sounds are recorded by the level stand-in. */
public record class_3414(class_2960 comp_3319) {
    @Override
    public String toString() {
        return comp_3319.toString();
    }
}
