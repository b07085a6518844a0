// Stand-in for Minecraft's client.render.Camera (class_4184) so the mod can run without the game; not the real class.
package net.minecraft;

import org.joml.Vector3f;

public class class_4184 {
    private class_243 position = new class_243(0, 0, 0);
    private float yaw, pitch;
    private boolean ready;

    /** Puts the camera at the entity's eyes, looking where it looks (the host calls it each frame). */
    public void method_19321(class_1937 level, class_1297 entity, boolean detached, boolean mirror, float tickDelta) {
        // tickDelta, detached and mirror are ignored; the game interpolates and pulls a detached
        // camera back.
        ready = true;
        yaw = entity.method_36454();
        pitch = entity.method_36455();
        method_19322(entity.method_33571());
    }

    protected void method_19322(class_243 position) {
        this.position = position;
    }

    public class_243 method_71156() {
        return position;
    }

    public boolean method_19332() {
        return ready;
    }

    /** The unit vector the camera looks along (yaw 0 faces +Z, positive pitch looks down). */
    public Vector3f method_19335() {
        double yawRadians = Math.toRadians(yaw), pitchRadians = Math.toRadians(pitch);
        return new Vector3f((float) (-Math.sin(yawRadians) * Math.cos(pitchRadians)),
                (float) -Math.sin(pitchRadians),
                (float) (Math.cos(yawRadians) * Math.cos(pitchRadians)));
    }
}
