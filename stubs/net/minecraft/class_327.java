// Stand-in for Minecraft's client.font.TextRenderer (class_327) so the mod can run without the game; not the real class.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/** A font in which every character is {@link #GLYPH_WIDTH} pixels wide. */
public class class_327 {
    public static final int GLYPH_WIDTH = 6;

    public final int field_2000 = 9;

    public int method_1727(String text) {
        // Section-sign formatting codes count as characters here; the game's font skips them when
        // measuring.
        return text.codePointCount(0, text.length()) * GLYPH_WIDTH;
    }

    public int method_27525(class_2561 text) {
        return method_1727(text.getString());
    }

    public int method_30880(class_5481 line) {
        return method_1727(plain(line));
    }

    /** The longest start of the text that fits in the width. */
    public String method_27523(String text, int width) {
        int fitting = Math.max(0, width / GLYPH_WIDTH);
        int count = text.codePointCount(0, text.length());
        return count <= fitting ? text : text.substring(0, text.offsetByCodePoints(0, fitting));
    }

    /** Breaks the text into lines no wider than the width, at spaces where it can. */
    public List<class_5481> method_1728(class_2561 text, int width) {
        List<class_5481> lines = new ArrayList<>();
        for (String paragraph : text.getString().split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ")) {
                String candidate = line.isEmpty() ? word : line + " " + word;
                if (method_1727(candidate) <= width) {
                    line.setLength(0);
                    line.append(candidate);
                    continue;
                }
                if (!line.isEmpty()) lines.add(new Line(line.toString()));
                line.setLength(0);
                // A word wider than the line is cut where the width ends
                while (method_1727(word) > width && width >= GLYPH_WIDTH) {
                    String head = method_27523(word, width);
                    lines.add(new Line(head));
                    word = word.substring(head.length());
                }
                line.append(word);
            }
            lines.add(new Line(line.toString()));
        }
        return lines;
    }

    /** The characters of a line made by {@link #method_1728}. */
    static String plain(class_5481 line) {
        return line instanceof Line made ? made.text : String.valueOf(line);
    }

    private record Line(String text) implements class_5481 {
    }
}
