// Stand-in of the host (Minecraft 1.20.1): a piece of text that can be read as a plain string.
package net.minecraft.network.chat;

public interface FormattedText {
    String getString();
}
