// Stand-in for Minecraft's client.particle.BillboardParticle (class_3940) so the mod can run without the game; not the real class.
package net.minecraft;

public class class_3940 extends class_703 {
    /** The effect this particle was made for. */
    public final class_2394 effect;
    public float red = 1.0F, green = 1.0F, blue = 1.0F;

    public class_3940(class_2394 effect, double x, double y, double z,
            double velocityX, double velocityY, double velocityZ) {
        super(x, y, z, velocityX, velocityY, velocityZ);
        this.effect = effect;
    }

    public void method_74305(float red, float green, float blue) {
        this.red = red;
        this.green = green;
        this.blue = blue;
    }
}
