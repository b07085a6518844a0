// Stand-in for Minecraft's (name newer than the mappings) (class_11909) so the mod can run without the game; not the real class.
package net.minecraft;

/** A mouse click at a point: x {@code comp_4798}, y {@code comp_4799} and the button {@code comp_4800}. */
public record class_11909(double comp_4798, double comp_4799, class_11909.MouseButton comp_4800) {

    /** Convenience for the host: a click of the given button (0 is the left one) at a point. */
    public class_11909(double x, double y, int button) {
        this(x, y, new MouseButton(button));
    }

    /** The button of a click; the mod reaches it only through {@code comp_4800()} and never names its class. */
    public record MouseButton(int comp_4801) {
    }
}
