// Stand-in for Mixin's @Inject so the mod can run without the game; not the real annotation.
// MixinAgent weaves the handlers into their targets as the targets load.
package org.spongepowered.asm.mixin.injection;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface Inject {
    String[] method();

    At[] at();

    boolean cancellable() default false;
}
