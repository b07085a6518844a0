// Stand-in for Minecraft's client.gui.screen.Screen (class_437) so the mod can run without the game; not the real class.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/**
 * A screen with widgets. The client opens it with {@link #method_25423} (size, then the subclass's init);
 * it draws its widgets, and passes clicks, drags, scrolls, keys and characters to them as the game does.
 */
public class class_437 {
    public int field_22789;
    public int field_22790;
    public class_327 field_22793;
    private final class_2561 title;
    private final List<class_339> children = new ArrayList<>();
    private class_339 focused;
    private boolean dragging;

    protected class_437(class_2561 title) {
        this.title = title;
        class_310 client = class_310.method_1551();
        this.field_22793 = client == null ? new class_327() : client.field_1772;
    }

    /** Host side (and the client's setScreen): gives the screen its size and builds its widgets. */
    public void method_25423(int width, int height) {
        field_22789 = width;
        field_22790 = height;
        method_41843();
    }

    protected void method_25426() {
    }

    public <T extends class_339> T method_37063(T child) {
        children.add(child);
        return child;
    }

    public void method_37067() {
        children.clear();
    }

    public void method_41843() {
        method_37067();
        method_25395(null);
        method_25426();
    }

    /** Host side: the widgets added by the last init, in order. */
    public List<class_339> children() {
        return List.copyOf(children);
    }

    /** Host side: the screen's title. */
    public class_2561 title() {
        return title;
    }

    public void method_25395(class_339 element) {
        if (focused == element) return;
        if (focused != null) focused.method_25365(false);
        focused = element;
        if (element != null) element.method_25365(true);
    }

    /** Draws the widgets. */
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        for (class_339 child : List.copyOf(children)) child.method_25394(context, mouseX, mouseY, delta);
    }

    public boolean method_25421() {
        return true;
    }

    public void method_25432() {
    }

    public void method_25419() {
        class_310.method_1551().method_1507(null);
    }

    /** Escape closes the screen; other keys go to the focused widget. */
    public boolean method_25404(class_11908 input) {
        // Escape always closes here; the game first asks shouldCloseOnEsc, and it also moves the
        // focus on Tab and the arrow keys.
        if (input.comp_4795() == 256) {
            method_25419();
            return true;
        }
        return focused != null && focused.method_25404(input);
    }

    /** Typed characters go to the focused widget. */
    public boolean method_25400(class_11905 input) {
        return focused != null && focused.method_25400(input);
    }

    /** The first widget that takes the click gets the focus; a left click starts a drag. */
    public boolean method_25402(class_11909 click, boolean doubled) {
        for (class_339 child : List.copyOf(children)) {
            if (!child.method_25402(click, doubled)) continue;
            // The press may have rebuilt the screen; a widget no longer on it is not focused
            if (children.contains(child)) {
                method_25395(child);
                if (click.comp_4800().comp_4801() == 0) dragging = true;
            }
            return true;
        }
        return false;
    }

    public boolean method_25406(class_11909 click) {
        if (click.comp_4800().comp_4801() == 0 && dragging) {
            dragging = false;
            if (focused != null) return focused.method_25406(click);
        }
        class_339 hovered = childAt(click.comp_4798(), click.comp_4799());
        return hovered != null && hovered.method_25406(click);
    }

    public boolean method_25403(class_11909 click, double deltaX, double deltaY) {
        return focused != null && dragging && click.comp_4800().comp_4801() == 0
                && focused.method_25403(click, deltaX, deltaY);
    }

    public boolean method_25401(double mouseX, double mouseY, double scrollX, double scrollY) {
        class_339 hovered = childAt(mouseX, mouseY);
        return hovered != null && hovered.method_25401(mouseX, mouseY, scrollX, scrollY);
    }

    private class_339 childAt(double x, double y) {
        for (class_339 child : children) if (child.contains(x, y)) return child;
        return null;
    }
}
