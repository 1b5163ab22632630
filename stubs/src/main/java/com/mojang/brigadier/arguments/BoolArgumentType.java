// Stand-in for Mojang's brigadier (not served by any registry): a true/false argument.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** {@code true} or {@code false}. */
public class BoolArgumentType implements ArgumentType<Boolean> {
    private BoolArgumentType() {
    }

    public static BoolArgumentType bool() {
        return new BoolArgumentType();
    }

    /** The value parsed for {@code name}. */
    public static boolean getBool(CommandContext<?> context, String name) {
        return context.getArgument(name, Boolean.class);
    }

    /**
     * There is no listSuggestions override here, so no completions are offered; brigadier's
     * version suggests true and false.
     */
    @Override
    public Boolean parse(StringReader reader) throws CommandSyntaxException {
        return reader.readBoolean();
    }

    @Override
    public String toString() {
        return "bool()";
    }
}
