// Stand-in of the host (Minecraft 1.20.1): the base of GUI widgets (bounds, message, tooltip, focus).
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public abstract class AbstractWidget {
    /** The font widgets draw with (the stand-in's font is the same everywhere). */
    protected static final Font FONT = new Font();

    /** active */
    public boolean f_93623_ = true;
    /** visible */
    public boolean f_93624_ = true;
    protected int x;
    protected int y;
    protected int width;
    protected int height;
    protected Component message;
    private Tooltip tooltip;
    private boolean focused;

    public AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    /** setMessage(message) */
    public void m_93666_(Component message) {
        this.message = message;
    }

    /** getHeight() */
    public int m_93694_() {
        return height;
    }

    /** setX(x) */
    public void m_252865_(int x) {
        this.x = x;
    }

    /** setY(y) */
    public void m_253211_(int y) {
        this.y = y;
    }

    /** getY() */
    public int m_252907_() {
        return y;
    }

    /** setTooltip(tooltip) */
    public void m_257544_(Tooltip tooltip) {
        this.tooltip = tooltip;
    }

    /** render(graphics, mouseX, mouseY, partialTick): the widget, then its tooltip when hovered. */
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (!f_93624_) {
            return;
        }
        renderWidget(graphics, mouseX, mouseY, partialTick);
        boolean hovered = mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
        if (hovered && tooltip != null) {
            graphics.m_280557_(FONT, tooltip.message(), mouseX, mouseY);
        }
    }

    /** A box, lighter when active, with the message centred and a light outline when focused. */
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.m_280509_(x, y, x + width, y + height, focused ? 0xFFFFFFFF : 0xFF000000);
        graphics.m_280509_(x + 1, y + 1, x + width - 1, y + height - 1, f_93623_ ? 0xFF6F6F6F : 0xFF333333);
        graphics.drawCenteredString(FONT, message.getString(), x + width / 2, y + (height - 8) / 2, width - 6,
            f_93623_ ? 0xFFFFFF : 0xA0A0A0);
    }

    public int getX() {
        return x;
    }

    public int getWidth() {
        return width;
    }

    public Component getMessage() {
        return message;
    }

    public boolean isMouseOver(double mouseX, double mouseY) {
        return f_93623_ && f_93624_ && mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }

    /** A left click inside an active, visible widget calls onClick and is consumed. */
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (button == 0 && isMouseOver(mouseX, mouseY)) {
            onClick(mouseX, mouseY);
            return true;
        }
        return false;
    }

    public void onClick(double mouseX, double mouseY) {
    }

    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        return false;
    }

    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return false;
    }

    public boolean keyPressed(int key, int scanCode, int modifiers) {
        return false;
    }

    public boolean charTyped(char c, int modifiers) {
        return false;
    }

    public boolean isFocused() {
        return focused;
    }

    public void setFocused(boolean focused) {
        this.focused = focused;
    }
}
