// Stand-in for Minecraft's ModelFeatureRenderer (class_11683) so the mod can run without the game; not the real class.
package net.minecraft;

/** Draws submitted models: poses each from its state, then emits its parts. */
public class class_11683 {
    /**
     * render: draws the model submit into the consumer. The stand-ins draw no outlines and have no
     * separate direct buffers, so {@code outline} and {@code direct} may be null.
     */
    public void method_73000(class_11661.class_11670<?> submit, class_1921 type, class_4588 vertices,
                             class_4618 outline, class_4597.class_4598 direct) {
        draw(submit, vertices);
    }

    private static <S> void draw(class_11661.class_11670<S> submit, class_4588 vertices) {
        class_4587 poses = new class_4587();
        poses.method_23760().method_66521(submit.pose());
        submit.comp_4505().method_2819(submit.comp_4506());
        class_4588 target = submit.sprite() == null ? vertices : submit.sprite().method_24108(vertices);
        submit.comp_4505().method_62100(poses, target, submit.light(), submit.overlay(), submit.color());
    }
}
