// Stand-in for Minecraft's ActionResult (class_1269) so the mod can run without the game; not the real class.
package net.minecraft;

/** The outcome of an interaction callback. */
public interface class_1269 {
    /** PASS: let the next handler decide. */
    class_9859 field_5811 = new class_9859();

    /** Stand-in for ActionResult$Pass. */
    final class class_9859 implements class_1269 {
        @Override
        public String toString() {
            return "PASS";
        }
    }
}
