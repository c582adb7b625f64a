// Stand-in of the host (Minecraft 1.20.1): who runs a command; its feedback goes to the client's chat.
package net.minecraft.commands;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;

public class CommandSourceStack {
    private final Consumer<Component> chat;

    public CommandSourceStack(Consumer<Component> chat) {
        this.chat = chat;
    }

    public void m_288197_(Supplier<Component> message, boolean broadcastToAdmins) {
        chat.accept(message.get());
    }
}
