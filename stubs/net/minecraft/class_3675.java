// Stand-in for Minecraft's client.util.InputUtil (class_3675) so the mod can run without the game; not the real class.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class class_3675 {
    /** Stand-in for client.util.InputUtil$Type. */
    public enum class_307 {
        /** Keyboard keys by GLFW key code. */
        field_1668,
        /** Mouse buttons by GLFW button number (host side: the attack key is the left button, 0). */
        MOUSE;

        private final Map<Integer, class_306> keys = new HashMap<>();

        public class_306 method_1447(int code) {
            return keys.computeIfAbsent(code, c -> new class_306(this, c));
        }
    }

    /** Stand-in for client.util.InputUtil$Key: one key or button; the same one is returned for the same code. */
    public static final class class_306 {
        final class_307 type;
        final int code;

        private class_306(class_307 type, int code) {
            this.type = type;
            this.code = code;
        }

        /** The English name shown for the key, as the game's language file gives it. */
        String displayName() {
            if (type == class_307.MOUSE) {
                return switch (code) {
                    case 0 -> "Left Button";
                    case 1 -> "Right Button";
                    case 2 -> "Middle Button";
                    default -> "Button " + (code + 1);
                };
            }
            if (code >= 'A' && code <= 'Z' || code >= '0' && code <= '9') return String.valueOf((char) code);
            if (code >= 290 && code <= 314) return "F" + (code - 289);
            return switch (code) {
                case -1 -> "Not Bound";
                case 32 -> "Space";
                case 256 -> "Escape";
                case 257 -> "Enter";
                case 258 -> "Tab";
                case 259 -> "Backspace";
                case 262 -> "Right Arrow";
                case 263 -> "Left Arrow";
                case 264 -> "Down Arrow";
                case 265 -> "Up Arrow";
                case 340 -> "Left Shift";
                case 341 -> "Left Control";
                case 342 -> "Left Alt";
                // Codes without a case fall back to a number here; the game names many more keys.
                default -> "Key " + code;
            };
        }

        @Override
        public String toString() {
            return displayName();
        }
    }
}
