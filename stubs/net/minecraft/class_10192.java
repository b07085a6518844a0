// Stand-in for Minecraft's EquippableComponent (class_10192) so the mod can run without the game; not the real class.
package net.minecraft;

import java.util.Optional;

/** What an item looks like when worn: the key of its equipment asset, if any. */
public record class_10192(Optional<class_5321<?>> comp_3176) {
}
