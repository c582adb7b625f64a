// Stand-in of the host (Minecraft 1.20.1): a chat/GUI text component and its factories.
package net.minecraft.network.chat;

public interface Component extends FormattedText {
    /** translatable(key) */
    static MutableComponent m_237115_(String key) {
        return MutableComponent.translatable(key, new Object[0]);
    }

    /** translatable(key, args) */
    static MutableComponent m_237110_(String key, Object... args) {
        return MutableComponent.translatable(key, args);
    }

    /** literal(text) */
    static MutableComponent m_237113_(String text) {
        return MutableComponent.literal(text);
    }

    /** keybind(name) */
    static MutableComponent m_237117_(String name) {
        return MutableComponent.keybind(name);
    }

    /** empty() */
    static MutableComponent m_237119_() {
        return MutableComponent.literal("");
    }
}
