// Stand-in of the host (Minecraft 1.20.1): the advancements screen, a plain screen.
package net.minecraft.client.gui.screens.advancements;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class AdvancementsScreen extends Screen {
    public AdvancementsScreen() {
        super(Component.m_237113_("Advancements"));
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
