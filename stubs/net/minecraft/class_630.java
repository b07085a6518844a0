// Stand-in for Minecraft's ModelPart (class_630) so the mod can run without the game; not the real class.
package net.minecraft;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.function.Consumer;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * A part of an entity model: cubes and named children placed at a pivot (model pixels, +Y down) and turned
 * by pitch, yaw and roll (radians). Drawing emits every quad of the visible parts to a vertex consumer.
 */
public final class class_630 {
    /** pivotX, pivotY, pivotZ */
    public float field_3657, field_3656, field_3655;
    /** pitch, yaw, roll */
    public float field_3654, field_3675, field_3674;
    /** visible: when false neither the part nor its children are drawn */
    public boolean field_3665 = true;
    /** hidden: when true the part's own cubes are skipped but its children are still drawn */
    public boolean field_38456;
    private final List<class_628> cuboids;
    private final Map<String, class_630> children;
    private final class_5603 defaultTransform;

    /** A part whose current and default pose is the given transform. */
    public class_630(List<class_628> cuboids, Map<String, class_630> children, class_5603 transform) {
        this.cuboids = List.copyOf(cuboids);
        this.children = Collections.unmodifiableMap(new LinkedHashMap<>(children));
        this.defaultTransform = transform;
        method_32085(transform);
    }

    /** setPivot */
    public void method_2851(float x, float y, float z) {
        field_3657 = x;
        field_3656 = y;
        field_3655 = z;
    }

    /** setAngles */
    public void method_33425(float pitch, float yaw, float roll) {
        field_3654 = pitch;
        field_3675 = yaw;
        field_3674 = roll;
    }

    /** getTransform */
    public class_5603 method_32084() {
        return new class_5603(field_3657, field_3656, field_3655, field_3654, field_3675, field_3674);
    }

    /** setTransform */
    public void method_32085(class_5603 transform) {
        method_2851(transform.comp_2997(), transform.comp_2998(), transform.comp_2999());
        method_33425(transform.comp_3000(), transform.comp_3001(), transform.comp_3002());
    }

    /** getDefaultTransform: the pose the part was built with */
    public class_5603 method_41921() {
        return defaultTransform;
    }

    /** hasChild */
    public boolean method_41919(String name) {
        return children.containsKey(name);
    }

    /** getChild */
    public class_630 method_32086(String name) {
        class_630 child = children.get(name);
        if (child == null) throw new NoSuchElementException("Can't find part " + name);
        return child;
    }

    /** traverse: this part, then every descendant, depth first */
    public List<class_630> method_32088() {
        List<class_630> parts = new ArrayList<>();
        parts.add(this);
        for (class_630 child : children.values()) parts.addAll(child.method_32088());
        return parts;
    }

    /** rotate: moves the pose to the pivot (in blocks) and turns it by roll, yaw and pitch */
    public void method_22703(class_4587 poses) {
        poses.method_46416(field_3657 / 16.0F, field_3656 / 16.0F, field_3655 / 16.0F);
        if (field_3654 != 0.0F || field_3675 != 0.0F || field_3674 != 0.0F) {
            poses.method_22907(new Quaternionf().rotationZYX(field_3674, field_3675, field_3654));
        }
    }

    /** render: emits the quads of this visible part and its visible children */
    public void method_22699(class_4587 poses, class_4588 vertices, int light, int overlay, int color) {
        if (!field_3665 || cuboids.isEmpty() && children.isEmpty()) return;
        poses.method_22903();
        method_22703(poses);
        if (!field_38456) {
            class_4587.class_4665 pose = poses.method_23760();
            for (class_628 cuboid : cuboids) cuboid.emit(pose, vertices, light, overlay, color);
        }
        for (class_630 child : children.values()) child.method_22699(poses, vertices, light, overlay, color);
        poses.method_22909();
    }

    /** forEachCuboid: every cube of the tree with its pose, the path of its part ("" here, "/child/..." below) and its index */
    public void method_35745(class_4587 poses, class_6229 visitor) {
        forEachCuboid(poses, visitor, "");
    }

    private void forEachCuboid(class_4587 poses, class_6229 visitor, String path) {
        if (cuboids.isEmpty() && children.isEmpty()) return;
        poses.method_22903();
        method_22703(poses);
        for (int i = 0; i < cuboids.size(); i++) visitor.accept(poses.method_23760(), path, i, cuboids.get(i));
        children.forEach((name, child) -> child.forEachCuboid(poses, visitor, path + "/" + name));
        poses.method_22909();
    }

    /** The corners of every drawn quad of the tree, in the pose's space (what drawing would place). */
    public void method_72152(class_4587 poses, Consumer<Vector3fc> output) {
        if (!field_3665) return;
        poses.method_22903();
        method_22703(poses);
        if (!field_38456) {
            Matrix4f matrix = poses.method_23760().method_23761();
            for (class_628 cuboid : cuboids) {
                for (class_593 quad : cuboid.field_3649) {
                    for (class_618 vertex : quad.comp_3184()) {
                        output.accept(matrix.transformPosition(vertex.method_74250(), vertex.method_74251(),
                                vertex.method_74252(), new Vector3f()));
                    }
                }
            }
        }
        for (class_630 child : children.values()) child.method_72152(poses, output);
        poses.method_22909();
    }

    /** Stand-in for ModelPart$CuboidConsumer: called for each cube by forEachCuboid. */
    @FunctionalInterface
    public interface class_6229 {
        void accept(class_4587.class_4665 pose, String path, int index, class_628 cuboid);
    }

    /**
     * Stand-in for ModelPart$Cuboid: a box with its six textured faces. The texture is unwrapped the usual
     * way for entity skins: from the offset (u, v), a row with the top and bottom faces, then a row with
     * the right side, front, left side and back.
     */
    public static final class class_628 {
        /** sides: the six faces */
        public final class_593[] field_3649;

        /**
         * A box from (x, y, z) of the given size in model pixels, grown by {@code dilation} on every side,
         * textured from (u, v) of a texture of the given size; {@code mirror} mirrors it left to right.
         */
        public class_628(int u, int v, float x, float y, float z, float sizeX, float sizeY, float sizeZ,
                         float dilation, boolean mirror, float textureWidth, float textureHeight) {
            float x0 = x - dilation, y0 = y - dilation, z0 = z - dilation;
            float x1 = x + sizeX + dilation, y1 = y + sizeY + dilation, z1 = z + sizeZ + dilation;
            float w = sizeX, h = sizeY, d = sizeZ;
            // Texture columns and rows of the unwrapped box.
            float c0 = u, c1 = u + d, c2 = u + d + w, c3 = u + d + w + d, c4 = u + d + w + d + w, c5 = u + d + w + w;
            float r0 = v, r1 = v + d, r2 = v + d + h;
            float[] outerSide = {c0, c1};
            float[] innerSide = {c2, c3};
            float[] minusX = mirror ? innerSide : outerSide;
            float[] plusX = mirror ? outerSide : innerSide;
            Face face = new Face(mirror, textureWidth, textureHeight);
            field_3649 = new class_593[] {
                // top (-Y) and bottom (+Y): u along +X, v toward the front (-Z)
                face.make(new Vector3f(0, -1, 0), c1, r0, c2, r1,
                        new Vector3f(x0, y0, z1), new Vector3f(x1, y0, z1), new Vector3f(x1, y0, z0), new Vector3f(x0, y0, z0)),
                face.make(new Vector3f(0, 1, 0), c2, r0, c5, r1,
                        new Vector3f(x0, y1, z1), new Vector3f(x1, y1, z1), new Vector3f(x1, y1, z0), new Vector3f(x0, y1, z0)),
                // sides: v down (+Y); u runs around the box as seen from outside
                face.make(new Vector3f(-1, 0, 0), minusX[0], r1, minusX[1], r2,
                        new Vector3f(x0, y0, z1), new Vector3f(x0, y0, z0), new Vector3f(x0, y1, z0), new Vector3f(x0, y1, z1)),
                face.make(new Vector3f(0, 0, -1), c1, r1, c2, r2,
                        new Vector3f(x0, y0, z0), new Vector3f(x1, y0, z0), new Vector3f(x1, y1, z0), new Vector3f(x0, y1, z0)),
                face.make(new Vector3f(1, 0, 0), plusX[0], r1, plusX[1], r2,
                        new Vector3f(x1, y0, z0), new Vector3f(x1, y0, z1), new Vector3f(x1, y1, z1), new Vector3f(x1, y1, z0)),
                face.make(new Vector3f(0, 0, 1), c3, r1, c4, r2,
                        new Vector3f(x1, y0, z1), new Vector3f(x0, y0, z1), new Vector3f(x0, y1, z1), new Vector3f(x1, y1, z1))
            };
        }

        void emit(class_4587.class_4665 pose, class_4588 vertices, int light, int overlay, int color) {
            for (class_593 quad : field_3649) quad.emit(pose, vertices, light, overlay, color);
        }

        /** Builds faces whose corners (given with u, v at corner 0 = (u0, v0) ... corner 2 = (u1, v1)) wind outward. */
        private record Face(boolean mirror, float textureWidth, float textureHeight) {
            class_593 make(Vector3f normal, float u0, float v0, float u1, float v1,
                           Vector3f a, Vector3f b, Vector3f c, Vector3f d) {
                if (mirror) {
                    float swap = u0;
                    u0 = u1;
                    u1 = swap;
                }
                class_618[] corners = {
                    new class_618(a, u0 / textureWidth, v0 / textureHeight),
                    new class_618(b, u1 / textureWidth, v0 / textureHeight),
                    new class_618(c, u1 / textureWidth, v1 / textureHeight),
                    new class_618(d, u0 / textureWidth, v1 / textureHeight)
                };
                Vector3f winding = new Vector3f(b).sub(a).cross(new Vector3f(c).sub(a));
                if (winding.dot(normal) < 0.0F) {
                    corners = new class_618[] {corners[0], corners[3], corners[2], corners[1]};
                }
                return new class_593(corners, normal);
            }
        }
    }

    /** Stand-in for ModelPart$Quad: four corners and the outward direction. */
    public record class_593(class_618[] comp_3184, Vector3fc comp_3185) {
        /** Emits the four corners moved by the pose, with the turned normal and the given attributes. */
        void emit(class_4587.class_4665 pose, class_4588 vertices, int light, int overlay, int color) {
            Matrix4f position = pose.method_23761();
            Matrix3f normalMatrix = pose.method_23762();
            Vector3f normal = normalMatrix.transform(new Vector3f(comp_3185));
            if (normal.lengthSquared() > 0.0F) normal.normalize();
            Vector3f point = new Vector3f();
            for (class_618 vertex : comp_3184) {
                position.transformPosition(vertex.method_74250(), vertex.method_74251(), vertex.method_74252(), point);
                vertices.method_22912(point.x, point.y, point.z).method_39415(color)
                        .method_22913(vertex.comp_3187(), vertex.comp_3188())
                        .method_22922(overlay).method_60803(light)
                        .method_22914(normal.x, normal.y, normal.z);
            }
        }
    }

    /** Stand-in for ModelPart$Vertex: a corner in model pixels and its texture coordinates (0 to 1). */
    public record class_618(Vector3fc pos, float comp_3187, float comp_3188) {
        /** The corner's x in blocks. */
        public float method_74250() {
            return pos.x() / 16.0F;
        }

        public float method_74251() {
            return pos.y() / 16.0F;
        }

        public float method_74252() {
            return pos.z() / 16.0F;
        }
    }
}
