// Stand-in for Minecraft's TextContent (class_7417) so the mod can run without the game; not the real class.
package net.minecraft;

/** What a text node holds (a literal string, a translation key...). */
public interface class_7417 {
    /** The plain string this content shows. */
    String asString();

    /** Literal text content. */
    record Literal(String text) implements class_7417 {
        @Override
        public String asString() {
            return text;
        }
    }
}
