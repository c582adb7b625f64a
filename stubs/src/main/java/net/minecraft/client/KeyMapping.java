// Stand-in of the host (Minecraft 1.20.1): a key binding, held down or not, with its queued clicks.
package net.minecraft.client;

import java.util.HashMap;
import java.util.Map;

public class KeyMapping {
    private static final Map<String, KeyMapping> ALL = new HashMap<>();

    private final String name;
    private final String label;
    private boolean isDown;
    private int clickCount;

    public KeyMapping(String name, String label) {
        this.name = name;
        this.label = label;
        ALL.put(name, this);
    }

    /** The label of the key bound to a mapping name, such as "W" for key.forward. */
    public static String labelOf(String name) {
        KeyMapping mapping = ALL.get(name);
        return mapping == null ? name : mapping.label;
    }

    public String getName() {
        return name;
    }

    /** A press: the key goes down and one more click is queued. */
    public void click() {
        isDown = true;
        clickCount++;
    }

    public boolean isDown() {
        return isDown;
    }

    public void m_7249_(boolean down) {
        isDown = down;
    }

    public boolean m_90859_() {
        if (clickCount == 0) {
            return false;
        }
        clickCount--;
        return true;
    }
}
