// Stand-in of the host (Minecraft 1.20.1): the chat screen, a plain screen.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class ChatScreen extends Screen {
    public ChatScreen(String initial) {
        super(Component.m_237113_("Chat"));
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
