// Stand-in for Minecraft's VertexConsumer (class_4588) so the mod can run without the game; not the real class.
package net.minecraft;

import org.joml.Vector3f;

/**
 * Takes vertices one attribute at a time: a position starts a vertex, the other calls fill it in.
 * The stand-ins' consumers record what they are given ({@link Recording}).
 */
public interface class_4588 {
    /** vertex: starts a vertex at the position */
    class_4588 method_22912(float x, float y, float z);

    /** color, 0 to 255 each */
    class_4588 method_1336(int red, int green, int blue, int alpha);

    /** color, packed ARGB */
    class_4588 method_39415(int argb);

    /** texture */
    class_4588 method_22913(float u, float v);

    /** overlay */
    class_4588 method_60796(int u, int v);

    /** light */
    class_4588 method_22921(int block, int sky);

    /** normal */
    class_4588 method_22914(float x, float y, float z);

    /** lineWidth */
    class_4588 method_75298(float width);

    /** overlay, packed as u | v << 16 */
    default class_4588 method_22922(int overlay) {
        return method_60796(overlay & 0xFFFF, overlay >>> 16 & 0xFFFF);
    }

    /** light, packed as block | sky << 16 */
    default class_4588 method_60803(int light) {
        return method_22921(light & 0xFFFF, light >>> 16 & 0xFFFF);
    }

    /** vertex, moved by the pose */
    default class_4588 method_56824(class_4587.class_4665 pose, float x, float y, float z) {
        Vector3f moved = pose.method_23761().transformPosition(x, y, z, new Vector3f());
        return method_22912(moved.x, moved.y, moved.z);
    }

    default class_4588 method_61032(class_4587.class_4665 pose, Vector3f position) {
        return method_56824(pose, position.x, position.y, position.z);
    }

    /** normal, turned by the pose and made unit length */
    default class_4588 method_60831(class_4587.class_4665 pose, float x, float y, float z) {
        Vector3f turned = pose.method_23762().transform(x, y, z, new Vector3f());
        if (turned.lengthSquared() > 0.0F) turned.normalize();
        return method_22914(turned.x, turned.y, turned.z);
    }

    default class_4588 method_61959(class_4587.class_4665 pose, Vector3f normal) {
        return method_60831(pose, normal.x, normal.y, normal.z);
    }

    /**
     * Host side: a consumer that keeps what it was given (vertex count, last attributes, bounds of the
     * positions) so a run can show what was drawn.
     */
    final class Recording implements class_4588 {
        private int vertices;
        private final Vector3f lastPosition = new Vector3f();
        private final Vector3f min = new Vector3f(Float.POSITIVE_INFINITY);
        private final Vector3f max = new Vector3f(Float.NEGATIVE_INFINITY);
        private int lastColor = -1;
        private float lastU;
        private float lastV;
        private int lastOverlay;
        private int lastLight;
        private final Vector3f lastNormal = new Vector3f(0.0F, 1.0F, 0.0F);
        private float lineWidth = 1.0F;

        @Override
        public class_4588 method_22912(float x, float y, float z) {
            vertices++;
            lastPosition.set(x, y, z);
            min.min(lastPosition);
            max.max(lastPosition);
            return this;
        }

        @Override
        public class_4588 method_1336(int red, int green, int blue, int alpha) {
            lastColor = (alpha & 255) << 24 | (red & 255) << 16 | (green & 255) << 8 | blue & 255;
            return this;
        }

        @Override
        public class_4588 method_39415(int argb) {
            lastColor = argb;
            return this;
        }

        @Override
        public class_4588 method_22913(float u, float v) {
            lastU = u;
            lastV = v;
            return this;
        }

        @Override
        public class_4588 method_60796(int u, int v) {
            lastOverlay = u | v << 16;
            return this;
        }

        @Override
        public class_4588 method_22921(int block, int sky) {
            lastLight = block | sky << 16;
            return this;
        }

        @Override
        public class_4588 method_22914(float x, float y, float z) {
            lastNormal.set(x, y, z);
            return this;
        }

        @Override
        public class_4588 method_75298(float width) {
            lineWidth = width;
            return this;
        }

        public int vertices() {
            return vertices;
        }

        public Vector3f lastPosition() {
            return new Vector3f(lastPosition);
        }

        /** The smallest corner of the box around every position given, or +infinity when none was. */
        public Vector3f min() {
            return new Vector3f(min);
        }

        public Vector3f max() {
            return new Vector3f(max);
        }

        public int lastColor() {
            return lastColor;
        }

        public float lastU() {
            return lastU;
        }

        public float lastV() {
            return lastV;
        }

        public int lastOverlay() {
            return lastOverlay;
        }

        public int lastLight() {
            return lastLight;
        }

        public Vector3f lastNormal() {
            return new Vector3f(lastNormal);
        }

        public float lineWidth() {
            return lineWidth;
        }

        @Override
        public String toString() {
            return vertices + " vertices";
        }
    }
}
