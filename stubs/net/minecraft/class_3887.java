// Stand-in for Minecraft's FeatureRenderer (class_3887) so the mod can run without the game; not the real class.
package net.minecraft;

/** Something drawn with an entity's model besides its body (held items, ...), placed by that model. */
public abstract class class_3887<S extends class_10017, M extends class_3879<? super S>> {
    private final M model;

    protected class_3887(M model) {
        this.model = model;
    }

    /** getContextModel: the model of the renderer this feature belongs to */
    public M method_17165() {
        return model;
    }

    /** Submits the feature's drawing for the state; the pose is the model's (after the body transforms). */
    public abstract void submit(class_4587 poses, class_11659 collector, int light, S state);
}
