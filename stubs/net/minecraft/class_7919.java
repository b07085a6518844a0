// Stand-in for Minecraft's client.gui.tooltip.Tooltip (class_7919) so the mod can run without the game; not the real class.
package net.minecraft;

public class class_7919 {
    private final class_2561 message;

    private class_7919(class_2561 message) {
        this.message = message;
    }

    public static class_7919 method_47407(class_2561 message) {
        return new class_7919(message);
    }

    /** The tooltip's text, for the host. */
    public String text() {
        return message.getString();
    }
}
