// Stand-in for Minecraft's SubmitNodeCollector (class_11659) so the mod can run without the game; not the real class.
package net.minecraft;

/** The collector renderers submit a frame's drawing to. */
public interface class_11659 extends class_11785 {
    /** Stand-in for SubmitNodeCollector$CustomGeometryRenderer: draws into the consumer at the pose. */
    @FunctionalInterface
    interface class_11660 {
        void render(class_4587.class_4665 pose, class_4588 vertices);
    }
}
