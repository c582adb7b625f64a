// Stand-in of the host (Minecraft 1.20.1): a one-line text field.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private static final int KEY_BACKSPACE = 259;

    private final Font font;
    private String value = "";
    private Consumer<String> responder;
    private boolean editable = true;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    /** setValue(text): also reports it to the responder. */
    public void m_94144_(String text) {
        // The whole text is kept here, whereas the game's box cuts a value longer than its length
        // limit, 32 characters by default.
        value = text;
        changed();
    }

    /** setResponder(responder) */
    public void m_94151_(Consumer<String> responder) {
        this.responder = responder;
    }

    /** setEditable(editable) */
    public void m_94186_(boolean editable) {
        this.editable = editable;
    }

    /** setVisible(visible) */
    public void m_94194_(boolean visible) {
        f_93624_ = visible;
    }

    public String getValue() {
        return value;
    }

    private void changed() {
        if (responder != null) {
            responder.accept(value);
        }
    }

    private boolean canConsumeInput() {
        return f_93624_ && isFocused() && editable;
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        setFocused(true);
    }

    /** Typing appends a printable character. */
    @Override
    public boolean charTyped(char c, int modifiers) {
        if (!canConsumeInput() || c < ' ' || c == 127 || c == '\u00a7') {
            return false;
        }
        // The character always goes on the end here, whereas the game's box inserts it at the
        // cursor, replaces any selection and stops at its length limit.
        value = value + c;
        changed();
        return true;
    }

    /** Backspace deletes the last character. */
    @Override
    public boolean keyPressed(int key, int scanCode, int modifiers) {
        if (!canConsumeInput() || key != KEY_BACKSPACE) {
            return false;
        }
        if (!value.isEmpty()) {
            value = value.substring(0, value.length() - 1);
            changed();
        }
        return true;
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.m_280509_(x, y, x + width, y + height, isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
        graphics.m_280509_(x + 1, y + 1, x + width - 1, y + height - 1, 0xFF000000);
        String shown = value + (isFocused() && editable ? "_" : "");
        graphics.m_280056_(font, font.m_92834_(shown, width - 8), x + 4, y + (height - 8) / 2,
            editable ? 0xE0E0E0 : 0x707070, true);
    }
}
