// Stand-in for Mixin's @Unique so the mod can run without the game; not the real annotation.
package org.spongepowered.asm.mixin;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface Unique {
}
