// Stand-in of the host (Minecraft 1.20.1): a world's game rules; the stand-in knows doImmediateRespawn.
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.server.MinecraftServer;

public class GameRules {
    public static final Key<BooleanValue> f_46156_ = new Key<>("doImmediateRespawn");

    private final Map<Key<?>, BooleanValue> rules = new HashMap<>();

    public GameRules() {
        rules.put(f_46156_, new BooleanValue(false));
    }

    @SuppressWarnings("unchecked")
    public <T> T m_46170_(Key<T> key) {
        return (T) rules.get(key);
    }

    public record Key<T>(String id) {
    }

    public static class BooleanValue {
        private boolean value;

        BooleanValue(boolean value) {
            this.value = value;
        }

        public boolean get() {
            return value;
        }

        /**
         * Ignores the server, whereas the host's setter also runs the rule's change callback with
         * it.
         */
        public void m_46246_(boolean value, MinecraftServer server) {
            this.value = value;
        }
    }
}
