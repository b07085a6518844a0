// Stand-in for Mixin's @Accessor so the mod can run without the game; not the real annotation.
// MixinAgent reads it from the class file and generates the member in the target.
package org.spongepowered.asm.mixin.gen;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface Accessor {
    String value() default "";
}
