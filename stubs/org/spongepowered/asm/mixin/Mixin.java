// Stand-in for Mixin's @Mixin so the mod can run without the game; not the real annotation.
// MixinAgent reads it from the class file to find an accessor's targets.
package org.spongepowered.asm.mixin;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface Mixin {
    Class<?>[] value() default {};

    String[] targets() default {};
}
