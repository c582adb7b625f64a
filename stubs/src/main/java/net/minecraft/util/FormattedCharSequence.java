// Stand-in of the host (Minecraft 1.20.1): one line of text as the font lays it out.
package net.minecraft.util;

public interface FormattedCharSequence {
    String text();
}
