/*
 * Decides whose deaths show effects to the viewer, with a display label for each option; orDefault
 * turns null into EVERYONE_NEARBY.
 */
package com.prirenex.deathanimation.client;

import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** Who-can-see policy for nearby death effects. */
@Environment(EnvType.CLIENT)
public enum DeathVisibility {
    MY_KILLS("Only players you kill"),
    EVERYONE_NEARBY("Everyone nearby");

    public final String label;

    DeathVisibility(String label) {
        this.label = label;
    }

    public static DeathVisibility orDefault(DeathVisibility value) {
        return value == null ? EVERYONE_NEARBY : value;
    }

    /**
     * A null victim always excludes. MY_KILLS also needs a non-null viewer who is the killer and
     * not the victim, so self-kills never show.
     */
    public boolean includes(UUID victim, UUID killer, UUID viewer) {
        return victim != null && (this == EVERYONE_NEARBY
                || viewer != null && !viewer.equals(victim) && viewer.equals(killer));
    }
}
