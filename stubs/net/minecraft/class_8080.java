// Stand-in for Minecraft's entity.LimbAnimator (class_8080) so the mod can run without the game; not the real class.
package net.minecraft;

/** The walk cycle of a living entity: a swing speed that eases toward a target and a position it drives. */
public final class class_8080 {
    private float lastSpeed;
    private float speed;
    private float pos;
    private float scale = 1.0F;

    /** setSpeed */
    public void method_48567(float speed) {
        this.speed = speed;
    }

    /** updateLimbs: eases the speed toward the target, advances the position by it and keeps the swing scale */
    public void method_48568(float targetSpeed, float multiplier, float scale) {
        lastSpeed = speed;
        speed += (targetSpeed - speed) * multiplier;
        pos += speed;
        this.scale = scale;
    }

    /** getSpeed at a partial tick */
    public float method_48570(float tickDelta) {
        return lastSpeed + (speed - lastSpeed) * tickDelta;
    }

    /** getPos at a partial tick */
    public float method_48572(float tickDelta) {
        return (pos - speed * (1.0F - tickDelta)) * scale;
    }
}
