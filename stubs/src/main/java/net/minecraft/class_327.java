// Stand-in for Minecraft's TextRenderer (intermediary class_327): every char is 6 wide and a line 9 high; wrapping breaks at spaces.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_327 {
    public static final int CHAR_WIDTH = 6;

    public int method_1727(String text) {
        return text == null ? 0 : text.length() * CHAR_WIDTH;
    }

    public int method_27525(class_2561 text) {
        return method_1727(text.getString());
    }

    /** The longest start of the text that fits the width. */
    public String method_27523(String text, int width) {
        return text.substring(0, Math.min(text.length(), Math.max(0, width / CHAR_WIDTH)));
    }

    /** The text broken into lines no wider than the width, at spaces where it can. */
    public List<class_5481> method_1728(class_2561 text, int width) {
        int max = Math.max(1, width / CHAR_WIDTH);
        List<class_5481> lines = new ArrayList<>();
        for (String paragraph : text.getString().split("\n", -1)) {
            String rest = paragraph;
            while (rest.length() > max) {
                int cut = rest.lastIndexOf(' ', max);
                if (cut <= 0) cut = max;
                String line = rest.substring(0, cut);
                lines.add(() -> line);
                rest = rest.substring(cut).stripLeading();
            }
            String last = rest;
            lines.add(() -> last);
        }
        return lines;
    }
}
