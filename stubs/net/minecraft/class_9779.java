// Stand-in for Minecraft's client.render.RenderTickCounter (class_9779) so the mod can run without the game; not the real class.
package net.minecraft;

public class class_9779 {
    /** The fraction of a tick passed since the last tick; the host sets it each frame. */
    public float tickDelta;

    /**
     * The argument is ignored and the same value is always returned; in the game it decides
     * whether a paused or frozen tick rate is bypassed.
     */
    public float method_60637(boolean ignoreFreeze) {
        return tickDelta;
    }
}
