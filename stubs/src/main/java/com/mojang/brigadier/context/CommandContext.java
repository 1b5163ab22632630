// Stand-in for Mojang's brigadier (not served by any registry): what a running command sees: its source and parsed arguments.
package com.mojang.brigadier.context;

import com.mojang.brigadier.Command;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** The source, the input and the arguments parsed along the path to the command being run. */
public class CommandContext<S> {
    private final S source;
    private final String input;
    /**
     * This stub holds bare parsed values, while brigadier's context holds ParsedArgument objects
     * with their input ranges, plus child, redirect and fork data; none of that is kept here.
     */
    private final Map<String, Object> arguments;
    private final Command<S> command;

    public CommandContext(S source, String input, Map<String, Object> arguments, Command<S> command) {
        this.source = source;
        this.input = input;
        this.arguments = Collections.unmodifiableMap(new HashMap<>(arguments));
        this.command = command;
    }

    public S getSource() {
        return source;
    }

    /** The whole command line, without a leading slash. */
    public String getInput() {
        return input;
    }

    public Command<S> getCommand() {
        return command;
    }

    /**
     * The value parsed for the argument {@code name}.
     *
     * @throws IllegalArgumentException when no such argument was parsed or it is not a {@code clazz}
     */
    public <V> V getArgument(String name, Class<V> clazz) {
        Object value = arguments.get(name);
        if (value == null) {
            throw new IllegalArgumentException("No such argument '" + name + "' exists on this command");
        }
        Class<?> wanted = wrap(clazz);
        if (!wanted.isInstance(value)) {
            throw new IllegalArgumentException("Argument '" + name + "' is defined as "
                    + value.getClass().getSimpleName() + ", not " + clazz);
        }
        @SuppressWarnings("unchecked")
        V result = (V) value;
        return result;
    }

    private static Class<?> wrap(Class<?> type) {
        if (!type.isPrimitive()) {
            return type;
        }
        if (type == int.class) return Integer.class;
        if (type == double.class) return Double.class;
        if (type == boolean.class) return Boolean.class;
        if (type == long.class) return Long.class;
        if (type == float.class) return Float.class;
        if (type == short.class) return Short.class;
        if (type == byte.class) return Byte.class;
        if (type == char.class) return Character.class;
        return Void.class;
    }
}
