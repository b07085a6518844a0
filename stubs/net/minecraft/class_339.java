// Stand-in for Minecraft's client.gui.widget.ClickableWidget (class_339) so the mod can run without the game; not the real class.
package net.minecraft;

/** A widget in a rectangle: it is hovered while the mouse is over it and reacts to the left button. */
public abstract class class_339 {
    public int field_22758;
    public int field_22759;
    public boolean field_22763 = true;
    private final int x, y;
    private class_2561 message;
    private class_7919 tooltip;
    private boolean hovered, focused;

    public class_339(int x, int y, int width, int height, class_2561 message) {
        this.x = x;
        this.y = y;
        this.field_22758 = width;
        this.field_22759 = height;
        this.message = message;
    }

    public int method_46426() {
        return x;
    }

    public int method_46427() {
        return y;
    }

    public int method_25368() {
        return field_22758;
    }

    public class_2561 method_25369() {
        return message;
    }

    public void method_25355(class_2561 message) {
        this.message = message;
    }

    public void method_47400(class_7919 tooltip) {
        this.tooltip = tooltip;
    }

    /** Host side: the tooltip set on the widget, or null. */
    public class_7919 tooltip() {
        return tooltip;
    }

    /** Hovered or focused. */
    public boolean method_25367() {
        return hovered || focused;
    }

    public void method_25365(boolean focused) {
        this.focused = focused;
    }

    /** Host side: whether the widget has the keyboard focus. */
    public boolean isFocused() {
        return focused;
    }

    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // Scissor areas are ignored here; the game does not count a point outside the enabled
        // scissor as hovering.
        hovered = contains(mouseX, mouseY);
        method_48579(context, mouseX, mouseY, delta);
    }

    protected abstract void method_48579(class_332 context, int mouseX, int mouseY, float delta);

    public boolean method_25402(class_11909 click, boolean doubled) {
        // The game also requires the widget to be visible and plays the click sound; this does
        // neither.
        if (!field_22763 || click.comp_4800().comp_4801() != 0 || !contains(click.comp_4798(), click.comp_4799()))
            return false;
        onClick(click, doubled);
        return true;
    }

    public boolean method_25406(class_11909 click) {
        if (click.comp_4800().comp_4801() != 0) return false;
        onRelease(click);
        return true;
    }

    public boolean method_25403(class_11909 click, double deltaX, double deltaY) {
        if (click.comp_4800().comp_4801() != 0) return false;
        onDrag(click, deltaX, deltaY);
        return true;
    }

    public boolean method_25401(double mouseX, double mouseY, double scrollX, double scrollY) {
        return false;
    }

    public boolean method_25404(class_11908 input) {
        return false;
    }

    /** charTyped */
    public boolean method_25400(class_11905 input) {
        return false;
    }

    /** Whether the point is inside the widget. */
    public boolean contains(double mouseX, double mouseY) {
        return mouseX >= x && mouseY >= y && mouseX < x + field_22758 && mouseY < y + field_22759;
    }

    protected void onClick(class_11909 click, boolean doubled) {
    }

    protected void onRelease(class_11909 click) {
    }

    protected void onDrag(class_11909 click, double deltaX, double deltaY) {
    }
}
