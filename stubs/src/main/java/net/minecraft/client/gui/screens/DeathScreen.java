// Stand-in of the host (Minecraft 1.20.1): the death screen; its Respawn button asks the server to respawn.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ServerboundClientCommandPacket;

public class DeathScreen extends Screen {
    public DeathScreen() {
        super(Component.m_237113_("You Died!"));
    }

    @Override
    protected void m_7856_() {
        // The button is active at once and stays so after a press, whereas the game holds these
        // buttons inactive for 20 ticks and disables Respawn once pressed.
        m_142416_(Button.m_253074_(Component.m_237113_("Respawn"), button -> f_96541_.connection()
                .m_6272_(new ServerboundClientCommandPacket(ServerboundClientCommandPacket.Action.PERFORM_RESPAWN)))
                .m_252987_(f_96543_ / 2 - 100, f_96544_ / 4 + 72, 200, 20).m_253136_());
    }

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        guiGraphics.m_280509_(0, 0, f_96543_, f_96544_, 0x60500000);
        guiGraphics.m_280653_(f_96547_, f_96539_, f_96543_ / 2, 30, 0xFFFFFF);
        super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_6913_() {
        return false;
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
