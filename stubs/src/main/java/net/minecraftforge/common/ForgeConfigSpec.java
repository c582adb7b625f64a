// Stand-in of the host (Forge 47): a config's keys with defaults, comments and ranges, bound to a loaded file.
package net.minecraftforge.common;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import com.electronwill.nightconfig.core.CommentedConfig;

public class ForgeConfigSpec {
    private final List<ConfigValue<?>> values;
    private CommentedConfig config;

    private ForgeConfigSpec(List<ConfigValue<?>> values) {
        this.values = values;
        values.forEach(value -> value.spec = this);
    }

    public void acceptConfig(CommentedConfig config) {
        this.config = config;
    }

    /**
     * Writes each key the target lacks with its default, as the host's correction does before a config is
     * loaded; returns whether it wrote any.
     */
    public boolean writeDefaults(CommentedConfig target) {
        // Only missing keys are filled, whereas the host's correction also replaces values of the
        // wrong type or out of range.
        boolean wrote = false;
        for (ConfigValue<?> value : values) {
            if (target.contains(value.path)) {
                continue;
            }
            target.set(value.path, value.stored(value.defaultValue));
            if (value.comment != null) {
                target.setComment(value.path, value.comment);
            }
            wrote = true;
        }
        return wrote;
    }

    public static class Builder {
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private String comment;

        public Builder comment(String comment) {
            this.comment = comment;
            return this;
        }

        private <V extends ConfigValue<?>> V add(V value) {
            ((ConfigValue<?>) value).comment = comment;
            comment = null;
            values.add(value);
            return value;
        }

        public <T> ConfigValue<T> define(String path, T defaultValue) {
            @SuppressWarnings("unchecked")
            Class<T> type = (Class<T>) defaultValue.getClass();
            return add(new ConfigValue<>(path, defaultValue, raw -> type.isInstance(raw) ? type.cast(raw) : null));
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(new BooleanValue(path, defaultValue));
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            return add(new IntValue(path, defaultValue, raw -> raw instanceof Number n && n.longValue() >= min && n.longValue() <= max
                    && n.doubleValue() == n.longValue() ? n.intValue() : null));
        }

        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) {
            return add(new DoubleValue(path, defaultValue, raw -> raw instanceof Number n && n.doubleValue() >= min && n.doubleValue() <= max
                    ? n.doubleValue() : null));
        }

        public <E extends Enum<E>> EnumValue<E> defineEnum(String path, E defaultValue) {
            Class<E> type = defaultValue.getDeclaringClass();
            return add(new EnumValue<>(path, defaultValue, raw -> {
                for (E constant : type.getEnumConstants()) {
                    if (constant == raw || constant.name().equals(String.valueOf(raw))) {
                        return constant;
                    }
                }
                return null;
            }));
        }

        public ForgeConfigSpec build() {
            return new ForgeConfigSpec(List.copyOf(values));
        }
    }

    public static class ConfigValue<T> {
        private final String path;
        private final T defaultValue;
        private final Function<Object, T> reader;
        private String comment;
        private ForgeConfigSpec spec;

        ConfigValue(String path, T defaultValue, Function<Object, T> reader) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.reader = reader;
        }

        /** The file's value, or the default where the config is not loaded, lacks the key or holds a value out of range. */
        public T get() {
            // A value that belongs to no built spec gives its default here, whereas the host's get
            // throws for it.
            if (spec == null || spec.config == null) {
                return defaultValue;
            }
            // Type and range are checked on every read here, whereas the host checks them when it
            // corrects the file on load and caches the value.
            T value = reader.apply(spec.config.get(path));
            return value != null ? value : defaultValue;
        }

        public void set(T value) {
            // Silently does nothing before a config is loaded, whereas the host's set fails then.
            if (spec != null && spec.config != null) {
                spec.config.set(path, stored(value));
            }
        }

        private Object stored(Object value) {
            return value instanceof Enum<?> e ? e.name() : value;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(String path, boolean defaultValue) {
            super(path, defaultValue, raw -> raw instanceof Boolean b ? b : null);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(String path, int defaultValue, Function<Object, Integer> reader) {
            super(path, defaultValue, reader);
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(String path, double defaultValue, Function<Object, Double> reader) {
            super(path, defaultValue, reader);
        }
    }

    public static class EnumValue<E extends Enum<E>> extends ConfigValue<E> {
        EnumValue(String path, E defaultValue, Function<Object, E> reader) {
            super(path, defaultValue, reader);
        }
    }
}
