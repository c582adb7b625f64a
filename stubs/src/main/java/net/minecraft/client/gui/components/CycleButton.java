// Stand-in of the host (Minecraft 1.20.1): a button that steps through a list of values on each press.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import net.minecraft.network.chat.Component;

public class CycleButton<T> extends AbstractWidget {
    public interface OnValueChange<T> {
        void onValueChange(CycleButton<T> button, T value);
    }

    private final List<T> values;
    private final Function<T, Component> valueStringifier;
    private final Component caption;
    private final OnValueChange<T> onValueChange;
    private int index;
    private T value;

    private CycleButton(int x, int y, int width, int height, Component caption, List<T> values, T value,
                        Function<T, Component> valueStringifier, OnValueChange<T> onValueChange) {
        super(x, y, width, height, caption);
        this.values = values;
        this.valueStringifier = valueStringifier;
        this.caption = caption;
        this.onValueChange = onValueChange;
        this.value = value;
        this.index = values.indexOf(value);
        updateMessage();
    }

    /** builder(valueStringifier) */
    public static <T> Builder<T> m_168894_(Function<T, Component> valueStringifier) {
        return new Builder<>(valueStringifier);
    }

    /** onOffBuilder(initialValue): true / false shown as ON / OFF. */
    public static Builder<Boolean> m_168916_(boolean initialValue) {
        return CycleButton.<Boolean>m_168894_(on -> Component.m_237113_(on ? "ON" : "OFF"))
            .m_168961_(true, false)
            .m_168948_(initialValue);
    }

    /** getValue() */
    public T m_168883_() {
        return value;
    }

    /** A press moves to the next value (wrapping) and reports it. */
    @Override
    public void onClick(double mouseX, double mouseY) {
        if (values.isEmpty()) {
            return;
        }
        // Every press steps forward here, whereas the game's cycle button steps back one value
        // when Shift is held.
        index = (index + 1) % values.size();
        value = values.get(index);
        updateMessage();
        onValueChange.onValueChange(this, value);
    }

    private void updateMessage() {
        m_93666_(Component.m_237119_().m_7220_(caption).m_7220_(Component.m_237113_(": "))
            .m_7220_(valueStringifier.apply(value)));
    }

    public static class Builder<T> {
        private final Function<T, Component> valueStringifier;
        private List<T> values = List.of();
        private T initialValue;

        private Builder(Function<T, Component> valueStringifier) {
            this.valueStringifier = valueStringifier;
        }

        /** withValues(values) */
        public Builder<T> m_232502_(Collection<T> values) {
            this.values = new ArrayList<>(values);
            return this;
        }

        /** withValues(values...) */
        @SafeVarargs
        public final Builder<T> m_168961_(T... values) {
            return m_232502_(Arrays.asList(values));
        }

        /** withInitialValue(value) */
        public Builder<T> m_168948_(T value) {
            this.initialValue = value;
            return this;
        }

        /** create(x, y, width, height, caption, onValueChange) */
        public CycleButton<T> m_168936_(int x, int y, int width, int height, Component caption, OnValueChange<T> onValueChange) {
            T value = initialValue != null || values.isEmpty() ? initialValue : values.get(0);
            return new CycleButton<>(x, y, width, height, caption, values, value, valueStringifier, onValueChange);
        }
    }
}
