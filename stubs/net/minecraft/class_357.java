// Stand-in for Minecraft's client.gui.widget.SliderWidget (class_357) so the mod can run without the game; not the real class.
package net.minecraft;

/** A slider over a value from 0 to 1: clicks and drags set it from the mouse's x. */
public abstract class class_357 extends class_339 {
    public double field_22753;

    public class_357(int x, int y, int width, int height, class_2561 message, double value) {
        super(x, y, width, height, message);
        this.field_22753 = value;
    }

    protected abstract void method_25346();

    protected abstract void method_25344();

    public void method_25347(double value) {
        double previous = field_22753;
        field_22753 = Math.clamp(value, 0.0, 1.0);
        if (previous != field_22753) method_25344();
        method_25346();
    }

    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        int x = method_46426(), y = method_46427();
        context.method_25294(x, y, x + field_22758, y + field_22759, 0xFF202020);
        int knob = x + (int) (field_22753 * (field_22758 - 8));
        context.method_25294(knob, y, knob + 8, y + field_22759, method_25367() ? 0xFFFFFFFF : 0xFFA0A0A0);
    }

    @Override
    protected void onClick(class_11909 click, boolean doubled) {
        setValueFromMouse(click.comp_4798());
    }

    @Override
    protected void onDrag(class_11909 click, double deltaX, double deltaY) {
        setValueFromMouse(click.comp_4798());
    }

    /**
     * Only the mouse sets the value here; the game's slider also steps it with the left and right
     * arrow keys.
     */
    private void setValueFromMouse(double mouseX) {
        method_25347((mouseX - (method_46426() + 4)) / (field_22758 - 8));
    }
}
