// Stand-in for Minecraft's AffineTransformation (class_4590) so the mod can run without the game; not the real class.
package net.minecraft;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Translation, left rotation, scale and right rotation; null parts mean "none", as in the game. */
public class class_4590 {
    private final Vector3f translation;
    private final Quaternionf leftRotation;
    private final Vector3f scale;
    private final Quaternionf rightRotation;

    public class_4590(Vector3f translation, Quaternionf leftRotation, Vector3f scale, Quaternionf rightRotation) {
        this.translation = translation == null ? new Vector3f() : new Vector3f(translation);
        this.leftRotation = leftRotation == null ? new Quaternionf() : new Quaternionf(leftRotation);
        this.scale = scale == null ? new Vector3f(1.0F, 1.0F, 1.0F) : new Vector3f(scale);
        this.rightRotation = rightRotation == null ? new Quaternionf() : new Quaternionf(rightRotation);
    }

    /** The matrix translation * leftRotation * scale * rightRotation. */
    public Matrix4f method_22936() {
        return new Matrix4f()
                .translation(translation)
                .rotate(leftRotation)
                .scale(scale)
                .rotate(rightRotation);
    }

    // Copies of the parts, for the display-entity stand-ins (interpolation and render state).
    public Vector3f getTranslation() {
        return new Vector3f(translation);
    }

    public Quaternionf getLeftRotation() {
        return new Quaternionf(leftRotation);
    }

    public Vector3f getScale() {
        return new Vector3f(scale);
    }

    public Quaternionf getRightRotation() {
        return new Quaternionf(rightRotation);
    }

    @Override
    public String toString() {
        return "AffineTransformation{translation=" + translation + ", left=" + leftRotation
                + ", scale=" + scale + ", right=" + rightRotation + "}";
    }
}
