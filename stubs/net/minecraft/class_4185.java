// Stand-in for Minecraft's client.gui.widget.ButtonWidget (class_4185) so the mod can run without the game; not the real class.
package net.minecraft;

import java.util.function.Supplier;

/** A button: a left click, Enter or Space runs its press action. */
public class class_4185 extends class_339 {
    public static final class_7841 field_40754 = Supplier::get;

    private final class_4241 onPress;

    public class_4185(int x, int y, int width, int height, class_2561 message, class_4241 onPress,
            class_7841 narration) {
        // The narration supplier is dropped here; the game's button uses it for spoken text.
        super(x, y, width, height, message);
        this.onPress = onPress;
    }

    /** Host side: runs the press action, as a click does. */
    public void press() {
        onPress.onPress(this);
    }

    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        method_75752(context, mouseX, mouseY, delta);
    }

    /** Draws the button's face; subclasses draw their own. */
    protected void method_75752(class_332 context, int mouseX, int mouseY, float delta) {
        int x = method_46426(), y = method_46427();
        context.method_25294(x, y, x + field_22758, y + field_22759, method_25367() ? 0xFF808080 : 0xFF404040);
        class_327 font = class_310.method_1551() == null ? new class_327() : class_310.method_1551().field_1772;
        context.method_27534(font, method_25369(), x + field_22758 / 2, y + (field_22759 - 8) / 2,
                field_22763 ? 0xFFFFFFFF : 0xFFA0A0A0);
    }

    @Override
    protected void onClick(class_11909 click, boolean doubled) {
        press();
    }

    @Override
    public boolean method_25404(class_11908 input) {
        if (!field_22763 || !isFocused()) return false;
        int key = input.comp_4795();
        // Unlike the game's button, no click sound plays and visibility is not checked.
        if (key == 257 || key == 32 || key == 335) {
            press();
            return true;
        }
        return false;
    }

    /** Stand-in for client.gui.widget.ButtonWidget$PressAction. */
    @FunctionalInterface
    public interface class_4241 {
        void onPress(class_4185 button);
    }

    /** Stand-in for ButtonWidget$NarrationSupplier: makes the spoken text from the default one. */
    @FunctionalInterface
    public interface class_7841 {
        class_2561 createNarration(Supplier<class_2561> defaultText);
    }
}
