// Stand-in of the host (Minecraft 1.20.1): the GUI font, 6 px per character and 9 px per line.
package net.minecraft.client.gui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    private static final int CHAR_WIDTH = 6;
    private static final java.awt.Font AWT_FONT = new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, 9);

    /** lineHeight */
    public final int f_92710_ = 9;

    public Font() {
    }

    /** width(text) */
    public int m_92895_(String text) {
        return text == null ? 0 : text.length() * CHAR_WIDTH;
    }

    /** plainSubstrByWidth(text, width): the longest prefix no wider than width. */
    public String m_92834_(String text, int width) {
        int chars = Math.max(0, width / CHAR_WIDTH);
        return text.length() <= chars ? text : text.substring(0, chars);
    }

    /** split(text, width): word-wrapped lines no wider than width; line breaks are kept. */
    public List<FormattedCharSequence> m_92923_(FormattedText text, int width) {
        int maxChars = Math.max(1, width / CHAR_WIDTH);
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (String paragraph : text.getString().split("\r\n|\n", -1)) {
            String rest = paragraph;
            while (rest.length() > maxChars) {
                int space = rest.lastIndexOf(' ', maxChars);
                if (space > 0) {
                    addLine(lines, rest.substring(0, space));
                    rest = rest.substring(space + 1);
                } else {
                    addLine(lines, rest.substring(0, maxChars));
                    rest = rest.substring(maxChars);
                }
            }
            addLine(lines, rest);
        }
        return lines;
    }

    private static void addLine(List<FormattedCharSequence> lines, String line) {
        lines.add(() -> line);
    }

    /** Paints text with its top-left corner at x, y; each character takes one 6 px cell. */
    public void draw(Graphics2D g, String text, int x, int y, int argb) {
        g.setFont(AWT_FONT);
        g.setColor(new Color(argb, true));
        for (int i = 0; i < text.length(); i++) {
            g.drawString(String.valueOf(text.charAt(i)), x + CHAR_WIDTH * i, y + 8);
        }
    }
}
