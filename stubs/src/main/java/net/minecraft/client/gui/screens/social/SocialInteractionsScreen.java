// Stand-in of the host (Minecraft 1.20.1): the social interactions screen, a plain screen.
package net.minecraft.client.gui.screens.social;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class SocialInteractionsScreen extends Screen {
    public SocialInteractionsScreen() {
        super(Component.m_237113_("Social Interactions"));
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
