// Stand-in for NeoForge's ModConfigSpec (not served by any registry): defines config values and reads and writes them as TOML with night-config.
package net.neoforged.neoforge.common;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.io.ParsingException;
import com.electronwill.nightconfig.toml.TomlFormat;

import java.io.IOException;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The values of one config file, in definition order, each with its comment, default and check.
 * Loading a file ({@link #acceptFile}) reads it, puts back the default of every value missing or
 * failing its check, and rewrites the file when anything was put back; {@link #save()} writes the
 * current values with their comments and tells the registry, which fires the reloading event.
 */
public class ModConfigSpec {
    private static final Logger LOGGER = LoggerFactory.getLogger("ModConfigSpec");

    private final List<ConfigValue<?>> values;
    private final Map<List<String>, String> sectionComments;
    private final Map<List<String>, Object> current = new ConcurrentHashMap<>();
    private volatile Path file;
    private volatile Runnable saved = () -> { };

    private ModConfigSpec(List<ConfigValue<?>> values, Map<List<String>, String> sectionComments) {
        this.values = List.copyOf(values);
        this.sectionComments = Map.copyOf(sectionComments);
        for (ConfigValue<?> value : values) {
            value.spec = this;
        }
    }

    /** Whether a file has been loaded into this spec. */
    public boolean isLoaded() {
        return file != null;
    }

    /**
     * Stand-in for the loader's part: reads {@code file} (or creates it), corrects it, keeps its
     * values, and remembers {@code onSave} to run after every {@link #save()}.
     */
    public synchronized void acceptFile(Path file, Runnable onSave) {
        CommentedConfig read = null;
        boolean rewrite = !Files.isRegularFile(file);
        if (!rewrite) {
            try {
                read = TomlFormat.instance().createParser().parse(Files.readString(file));
            } catch (IOException | ParsingException failure) {
                LOGGER.warn("Config file {} could not be read ({}); it is replaced with defaults and the old one "
                        + "kept as {}.bak", file, failure.getMessage(), file.getFileName());
                backup(file);
                rewrite = true;
            }
        }
        for (ConfigValue<?> value : values) {
            Object raw = read == null ? null : read.get(value.path);
            if (raw == null || !value.valid(raw)) {
                if (read != null) {
                    LOGGER.warn("Config {}: {} is {}, using the default {}", file.getFileName(),
                            String.join(".", value.path), raw == null ? "missing" : "invalid (" + raw + ")",
                            value.defaultRaw());
                }
                raw = value.defaultRaw();
                rewrite = true;
            }
            current.put(value.path, raw);
        }
        this.file = file;
        this.saved = onSave;
        if (rewrite) {
            write();
        }
    }

    /** Writes the current values to the file, then runs what the registry hooked on saving. */
    public void save() {
        if (file == null) {
            throw new IllegalStateException("Cannot save config value without assigned Config object present");
        }
        synchronized (this) {
            write();
        }
        saved.run();
    }

    private static void backup(Path file) {
        try {
            Files.copy(file, file.resolveSibling(file.getFileName() + ".bak"), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException failure) {
            LOGGER.warn("Could not back up {}", file, failure);
        }
    }

    /** The file text: sections and values in definition order, each with its comment. */
    private void write() {
        CommentedConfig out = TomlFormat.newConfig(LinkedHashMap::new);
        for (ConfigValue<?> value : values) {
            for (int depth = 1; depth < value.path.size(); depth++) {
                List<String> section = value.path.subList(0, depth);
                if (!out.contains(section)) {
                    out.set(section, TomlFormat.newConfig(LinkedHashMap::new));
                    String comment = sectionComments.get(section);
                    if (comment != null) {
                        out.setComment(section, comment);
                    }
                }
            }
            out.set(value.path, current.get(value.path));
            out.setComment(value.path, value.fullComment());
        }
        try {
            StringWriter text = new StringWriter();
            TomlFormat.instance().createWriter().write(out, text);
            Files.createDirectories(file.toAbsolutePath().getParent());
            Path temporary = file.resolveSibling(file.getFileName() + ".tmp");
            Files.writeString(temporary, text.toString());
            Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException failure) {
            LOGGER.error("Could not write config file {}", file, failure);
        }
    }

    private Object raw(List<String> path) {
        if (file == null) {
            throw new IllegalStateException("Cannot get config value before config is loaded: " + String.join(".", path));
        }
        return current.get(path);
    }

    private void setRaw(List<String> path, Object raw) {
        if (file == null) {
            throw new IllegalStateException("Cannot set config value before config is loaded: " + String.join(".", path));
        }
        current.put(path, raw);
    }

    private static List<String> split(String path) {
        return Arrays.asList(path.split("\\."));
    }

    /** Defines the values of a spec, section by section. */
    public static class Builder {
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final Map<List<String>, String> sectionComments = new LinkedHashMap<>();
        private final List<String> currentPath = new ArrayList<>();
        private String[] comment = new String[0];
        private boolean gameRestart;

        /** The comment of the next value or section; one line per string. */
        public Builder comment(String... comment) {
            this.comment = comment;
            return this;
        }

        /** The translation key of the next value or section; config screens only, so not kept here. */
        public Builder translation(String translationKey) {
            // The key is dropped here, while the real builder keeps it for the config screen.
            return this;
        }

        /** Marks the next value as taking effect only after a restart. */
        public Builder gameRestart() {
            this.gameRestart = true;
            return this;
        }

        /** Opens a section (a TOML table); dots open nested ones. */
        public Builder push(String path) {
            currentPath.addAll(split(path));
            if (comment.length > 0) {
                sectionComments.put(List.copyOf(currentPath), text(comment));
            }
            comment = new String[0];
            gameRestart = false;
            return this;
        }

        /** Closes the innermost open section. */
        public Builder pop() {
            if (currentPath.isEmpty()) {
                throw new IllegalArgumentException("Attempted to pop a section when none is open");
            }
            currentPath.remove(currentPath.size() - 1);
            return this;
        }

        /** A value of the default's class. */
        public <T> ConfigValue<T> define(String path, T defaultValue) {
            return define(path, defaultValue, raw -> raw != null && defaultValue.getClass().isInstance(raw));
        }

        /** A value that {@code validator} accepts; anything else reads as the default. */
        public <T> ConfigValue<T> define(String path, T defaultValue, Predicate<Object> validator) {
            return add(path, new ConfigValue<>(defaultValue, validator, Builder::<T>cast, value -> value, null));
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(path, new BooleanValue(defaultValue));
        }

        /** An int from {@code min} to {@code max}, both included. */
        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            return add(path, new IntValue(defaultValue, min, max));
        }

        /** A double from {@code min} to {@code max}, both included. */
        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) {
            return add(path, new DoubleValue(defaultValue, min, max));
        }

        /** One of the enum's constants, written by name (any case is read). */
        public <V extends Enum<V>> EnumValue<V> defineEnum(String path, V defaultValue) {
            return add(path, new EnumValue<>(defaultValue));
        }

        /** The spec of everything defined; every section must be closed. */
        public ModConfigSpec build() {
            if (!currentPath.isEmpty()) {
                throw new IllegalStateException("Unclosed section " + String.join(".", currentPath));
            }
            return new ModConfigSpec(values, sectionComments);
        }

        private <V extends ConfigValue<?>> V add(String path, V value) {
            List<String> full = new ArrayList<>(currentPath);
            full.addAll(split(path));
            value.path = List.copyOf(full);
            value.comment = text(comment);
            value.gameRestart = gameRestart;
            values.add(value);
            comment = new String[0];
            gameRestart = false;
            return value;
        }

        private static String text(String[] lines) {
            return Arrays.stream(lines).map(line -> " " + line).collect(Collectors.joining("\n"));
        }

        @SuppressWarnings("unchecked")
        private static <T> T cast(Object raw) {
            return (T) raw;
        }
    }

    /** One value of a spec: read with {@link #get()}, changed with {@link #set} and written with {@link #save()}. */
    public static class ConfigValue<T> {
        private final T defaultValue;
        private final Predicate<Object> validator;
        private final Function<Object, T> read;
        private final Function<T, Object> write;
        private final String rule;
        List<String> path;
        String comment;
        boolean gameRestart;
        ModConfigSpec spec;

        ConfigValue(T defaultValue, Predicate<Object> validator, Function<Object, T> read, Function<T, Object> write,
                    String rule) {
            this.defaultValue = defaultValue;
            this.validator = validator;
            this.read = read;
            this.write = write;
            this.rule = rule;
        }

        /** The current value. */
        public T get() {
            // Nothing is cached here, while the real get() keeps the value it read until the
            // config reloads.
            return getRaw();
        }

        /** The current value, read from the loaded file's values. */
        public T getRaw() {
            return read.apply(spec.raw(path));
        }

        /** Changes the value in memory; {@link #save()} writes it. */
        public void set(T value) {
            spec.setRaw(path, write.apply(value));
        }

        /** Writes the whole spec's file. */
        public void save() {
            spec.save();
        }

        boolean valid(Object raw) {
            return validator.test(raw);
        }

        Object defaultRaw() {
            return write.apply(defaultValue);
        }

        String fullComment() {
            StringBuilder text = new StringBuilder(comment == null ? "" : comment);
            if (rule != null) {
                text.append(text.isEmpty() ? "" : "\n").append(' ').append(rule);
            }
            text.append(text.isEmpty() ? "" : "\n").append(" Default: ").append(defaultRaw());
            if (gameRestart) {
                text.append("\n Needs a game restart to take effect.");
            }
            return text.toString();
        }
    }

    /** A true/false value. */
    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(boolean defaultValue) {
            // Only a Boolean passes this check, while the real spec also accepts the strings true
            // and false in any case.
            super(defaultValue, raw -> raw instanceof Boolean, raw -> (Boolean) raw, value -> value, null);
        }
    }

    /** An int within a range. */
    public static class IntValue extends ConfigValue<Integer> {
        IntValue(int defaultValue, int min, int max) {
            super(defaultValue,
                    raw -> (raw instanceof Integer || raw instanceof Long)
                            && ((Number) raw).longValue() >= min && ((Number) raw).longValue() <= max,
                    raw -> ((Number) raw).intValue(), value -> value, "Range: " + min + " ~ " + max);
        }
    }

    /** A double within a range. */
    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(double defaultValue, double min, double max) {
            super(defaultValue,
                    raw -> raw instanceof Number number && number.doubleValue() >= min && number.doubleValue() <= max,
                    raw -> ((Number) raw).doubleValue(), value -> value, "Range: " + min + " ~ " + max);
        }
    }

    /** One constant of an enum, kept by name. */
    public static class EnumValue<V extends Enum<V>> extends ConfigValue<V> {
        EnumValue(V defaultValue) {
            super(defaultValue,
                    raw -> constant(defaultValue.getDeclaringClass(), raw) != null,
                    raw -> constant(defaultValue.getDeclaringClass(), raw),
                    Enum::name,
                    "Allowed Values: " + Arrays.stream(defaultValue.getDeclaringClass().getEnumConstants())
                            .map(Enum::name).collect(Collectors.joining(", ")));
        }

        private static <V extends Enum<V>> V constant(Class<V> type, Object raw) {
            if (type.isInstance(raw)) {
                return type.cast(raw);
            }
            if (raw instanceof String name) {
                for (V constant : type.getEnumConstants()) {
                    if (constant.name().equalsIgnoreCase(name)) {
                        return constant;
                    }
                }
            }
            return null;
        }
    }

    @Override
    public String toString() {
        return "ModConfigSpec" + values.stream().map(value -> String.join(".", value.path)).toList()
                + (file == null ? "" : " @ " + file);
    }
}
