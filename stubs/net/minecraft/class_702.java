// Stand-in for Minecraft's client.particle.ParticleManager (class_702) so the mod can run without the game; not the real class.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/** Records the particles and emitters it was asked for, so a run can show them. */
public class class_702 {
    public final List<class_703> particles = new ArrayList<>();
    public final List<Emitter> emitters = new ArrayList<>();

    /** An emitter attached to an entity, as it was requested. */
    public record Emitter(class_1297 entity, class_2394 effect, int maxAge) {
    }

    public class_703 method_3056(class_2394 effect, double x, double y, double z,
            double velocityX, double velocityY, double velocityZ) {
        class_3940 particle = new class_3940(effect, x, y, z, velocityX, velocityY, velocityZ);
        particles.add(particle);
        return particle;
    }

    public void method_3051(class_1297 entity, class_2394 effect, int maxAge) {
        emitters.add(new Emitter(entity, effect, maxAge));
    }
}
