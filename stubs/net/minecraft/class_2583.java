// Stand-in for Minecraft's Style (class_2583) so the mod can run without the game; not the real class.
package net.minecraft;

/** An immutable text style: colour, bold and hover event (null means unset). */
public final class class_2583 {
    public static final class_2583 field_24360 = new class_2583(null, null, null);

    private final Integer color;
    private final Boolean bold;
    private final class_2568 hoverEvent;

    private class_2583(Integer color, Boolean bold, class_2568 hoverEvent) {
        this.color = color;
        this.bold = bold;
        this.hoverEvent = hoverEvent;
    }

    public class_2583 method_36139(int rgb) {
        return new class_2583(rgb, bold, hoverEvent);
    }

    public class_2583 method_10982(Boolean bold) {
        return new class_2583(color, bold, hoverEvent);
    }

    /** withHoverEvent: for the host side (death messages naming entities). */
    public class_2583 method_10949(class_2568 hoverEvent) {
        return new class_2583(color, bold, hoverEvent);
    }

    public class_2568 method_10969() {
        return hoverEvent;
    }

    // Read back by the GUI stand-ins that record what was drawn.
    public Integer getColor() {
        return color;
    }

    public boolean isBold() {
        return Boolean.TRUE.equals(bold);
    }

    @Override
    public String toString() {
        return "style{color=" + (color == null ? "none" : String.format("#%06X", color)) + ", bold=" + bold
                + (hoverEvent == null ? "" : ", hover=" + hoverEvent) + "}";
    }
}
