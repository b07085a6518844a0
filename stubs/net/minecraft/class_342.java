// Stand-in for Minecraft's client.gui.widget.TextFieldWidget (class_342) so the mod can run without the game; not the real class.
package net.minecraft;

import java.util.function.Consumer;

/** A one-line text box; a click focuses it, then typed characters go at its end and Backspace deletes. */
public class class_342 extends class_339 {
    private final class_327 font;
    private String text = "";
    private int maxLength = 32;
    private class_2561 placeholder;
    private Consumer<String> changedListener;

    public class_342(class_327 font, int x, int y, int width, int height, class_2561 message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void method_1880(int maxLength) {
        this.maxLength = maxLength;
        if (text.length() > maxLength) changed(text.substring(0, maxLength));
    }

    public void method_47404(class_2561 placeholder) {
        this.placeholder = placeholder;
    }

    public void method_1852(String text) {
        changed(text.length() > maxLength ? text.substring(0, maxLength) : text);
    }

    public String method_1882() {
        return text;
    }

    public void method_1863(Consumer<String> listener) {
        this.changedListener = listener;
    }

    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        int x = method_46426(), y = method_46427();
        context.method_25294(x, y, x + field_22758, y + field_22759, isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
        context.method_25294(x + 1, y + 1, x + field_22758 - 1, y + field_22759 - 1, 0xFF000000);
        int textY = y + (field_22759 - 8) / 2;
        if (text.isEmpty() && placeholder != null && !isFocused())
            context.method_27535(font, placeholder, x + 4, textY, 0xFF707070);
        else
            context.method_25303(font, font.method_27523(text, field_22758 - 8), x + 4, textY, 0xFFE0E0E0);
    }

    @Override
    public boolean method_25404(class_11908 input) {
        if (!isFocused() || input.comp_4795() != 259 || text.isEmpty()) return false;
        changed(text.substring(0, text.length() - 1));
        return true;
    }

    /** A valid character (not a control character or the section sign) is added while there is room. */
    @Override
    public boolean method_25400(class_11905 input) {
        int c = input.comp_4793();
        if (!isFocused() || c < 32 || c == 127 || c == 167) return false;
        // Typed characters always go at the end here; the game's text field inserts them at its
        // cursor and replaces any selection.
        if (text.length() < maxLength) changed(text + Character.toString(c));
        return true;
    }

    private void changed(String next) {
        text = next;
        if (changedListener != null) changedListener.accept(next);
    }
}
