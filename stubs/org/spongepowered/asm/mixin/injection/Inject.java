// Stand-in for Mixin's @Inject so the mod can run without the game; not the real annotation.
// Injections are not woven here: the host calls the handlers where the game would.
package org.spongepowered.asm.mixin.injection;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface Inject {
    String[] method();

    At[] at();

    boolean cancellable() default false;
}
