// Stand-in for Minecraft's client.particle.Particle (class_703) so the mod can run without the game; not the real class.
package net.minecraft;

/** A particle as it was created, with what the mod set on it; nothing moves or draws it. */
public abstract class class_703 {
    public final double x, y, z;
    public final double velocityX, velocityY, velocityZ;
    public int maxAge = 20;
    /** Product of the factors given to {@link #method_3087}. */
    public float scale = 1.0F;

    protected class_703(double x, double y, double z, double velocityX, double velocityY, double velocityZ) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.velocityX = velocityX;
        this.velocityY = velocityY;
        this.velocityZ = velocityZ;
    }

    public void method_3077(int maxAge) {
        this.maxAge = maxAge;
    }

    public class_703 method_3087(float factor) {
        scale *= factor;
        return this;
    }
}
