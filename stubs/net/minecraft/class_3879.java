// Stand-in for Minecraft's Model (class_3879) so the mod can run without the game; not the real class.
package net.minecraft;

import java.util.List;

/** A tree of model parts that a render state poses and that draws itself into a vertex consumer. */
public abstract class class_3879<S> {
    protected final class_630 root;
    private final List<class_630> parts;

    protected class_3879(class_630 root) {
        this.root = root;
        this.parts = List.copyOf(root.method_32088());
    }

    /** getRootPart */
    public final class_630 method_63512() {
        return root;
    }

    /** getParts: the root and every descendant */
    public final List<class_630> method_63513() {
        return parts;
    }

    /** setAngles: puts every part back in its default pose; models pose themselves further from the state */
    public void method_2819(S state) {
        for (class_630 part : parts) part.method_32085(part.method_41921());
    }

    /** render: draws the visible parts */
    public void method_62100(class_4587 poses, class_4588 vertices, int light, int overlay, int color) {
        root.method_22699(poses, vertices, light, overlay, color);
    }
}
