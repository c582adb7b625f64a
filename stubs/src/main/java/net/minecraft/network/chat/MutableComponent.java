// Stand-in of the host (Minecraft 1.20.1): a component with its own contents and appended siblings.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.locale.Language;

public class MutableComponent implements Component {
    private enum Kind { LITERAL, TRANSLATABLE, KEYBIND }

    private final Kind kind;
    /** The literal text, the translation key or the key mapping's name. */
    private final String text;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();

    private MutableComponent(Kind kind, String text, Object[] args) {
        this.kind = kind;
        this.text = text;
        this.args = args;
    }

    static MutableComponent literal(String text) {
        return new MutableComponent(Kind.LITERAL, text, null);
    }

    static MutableComponent translatable(String key, Object[] args) {
        return new MutableComponent(Kind.TRANSLATABLE, key, args == null ? new Object[0] : args.clone());
    }

    static MutableComponent keybind(String name) {
        return new MutableComponent(Kind.KEYBIND, name, null);
    }

    /** append(sibling) */
    public MutableComponent m_7220_(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    @Override
    public String getString() {
        StringBuilder out = new StringBuilder(ownText());
        for (Component sibling : siblings) {
            out.append(sibling.getString());
        }
        return out.toString();
    }

    private String ownText() {
        return switch (kind) {
            case LITERAL -> String.valueOf(text);
            case KEYBIND -> KeyMapping.labelOf(text);
            case TRANSLATABLE -> format(Language.getInstance().getOrDefault(text), args);
        };
    }

    /**
     * Replaces %s (sequential) and %N$s (indexed) by the arguments and %% by %. A malformed
     * placeholder or a missing argument leaves the whole format unreplaced, as the game does.
     */
    private static String format(String format, Object[] args) {
        StringBuilder out = new StringBuilder();
        int next = 0;
        int i = 0;
        while (i < format.length()) {
            char c = format.charAt(i);
            if (c != '%') {
                out.append(c);
                i++;
                continue;
            }
            int j = i + 1;
            int digitsStart = j;
            while (j < format.length() && Character.isDigit(format.charAt(j))) {
                j++;
            }
            int index = -1;
            if (j > digitsStart) {
                if (j >= format.length() || format.charAt(j) != '$') {
                    return format;
                }
                index = Integer.parseInt(format.substring(digitsStart, j)) - 1;
                j++;
            }
            if (j >= format.length()) {
                return format;
            }
            char type = format.charAt(j);
            if (type == '%' && j == i + 1) {
                out.append('%');
            } else if (type == 's') {
                int argIndex = index >= 0 ? index : next++;
                if (argIndex < 0 || argIndex >= args.length) {
                    return format;
                }
                Object arg = args[argIndex];
                out.append(arg instanceof Component component ? component.getString() : String.valueOf(arg));
            } else {
                return format;
            }
            i = j + 1;
        }
        return out.toString();
    }

    @Override
    public String toString() {
        // Gives the plain text. The game's components print their contents, style and siblings
        // instead.
        return getString();
    }
}
