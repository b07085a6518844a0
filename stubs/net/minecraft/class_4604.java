// Stand-in for Minecraft's Frustum (class_4604) so the mod can run without the game; not the real class.
package net.minecraft;

import org.joml.Vector3f;

/** What the camera sees: the stand-in's frustum is the half-space in front of the camera (no side planes). */
public class class_4604 {
    private final class_243 eye;
    private final Vector3f look;

    public class_4604(class_243 eye, Vector3f look) {
        this.eye = eye;
        this.look = look;
    }

    /** isVisible: whether any part of the box lies in front of the camera */
    public boolean method_23093(class_238 box) {
        return Math.max(look.x * (box.field_1323 - eye.field_1352), look.x * (box.field_1320 - eye.field_1352))
                + Math.max(look.y * (box.field_1322 - eye.field_1351), look.y * (box.field_1325 - eye.field_1351))
                + Math.max(look.z * (box.field_1321 - eye.field_1350), look.z * (box.field_1324 - eye.field_1350)) >= 0.0;
    }
}
