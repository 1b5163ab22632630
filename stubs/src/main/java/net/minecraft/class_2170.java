// Stand-in for Minecraft's server commands (intermediary class_2170): a brigadier dispatcher of server command sources; runs
// command lines and reports their errors to the source.
package net.minecraft;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class class_2170 {
    /**
     * Starts with no commands, where vanilla registers all its built-in commands when the manager
     * is made.
     */
    private final CommandDispatcher<class_2168> dispatcher = new CommandDispatcher<>();

    public CommandDispatcher<class_2168> method_9235() {
        return dispatcher;
    }

    public static LiteralArgumentBuilder<class_2168> method_9247(String literal) {
        return LiteralArgumentBuilder.literal(literal);
    }

    public static <T> RequiredArgumentBuilder<class_2168, T> method_9244(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    /** Runs a command line (a leading slash is dropped); errors go to the source. Gives the command's result, 0 on failure. */
    public int method_44252(class_2168 source, String command) {
        String line = command.startsWith("/") ? command.substring(1) : command;
        try {
            return dispatcher.execute(line, source);
        } catch (CommandSyntaxException e) {
            source.method_9213(class_2561.method_43470(e.getMessage()));
            return 0;
        } catch (RuntimeException e) {
            source.method_9213(class_2561.method_43470("An unexpected error occurred trying to execute that command: " + e));
            e.printStackTrace();
            return 0;
        }
    }

    /** Sends the command tree to a player: the stand-in client needs none. */
    public void method_9241(class_3222 player) {
    }

    /** Which servers a command is registered on. */
    public enum class_5364 {
        field_25419,
        field_25420,
        field_25421
    }
}
