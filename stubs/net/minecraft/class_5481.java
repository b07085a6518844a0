// Stand-in for Minecraft's OrderedText (class_5481) so the mod can run without the game; not the real class.
package net.minecraft;

/** One laid-out line of text, as the font's wrapping gives it (the font stand-in supplies the lines). */
public interface class_5481 {
}
