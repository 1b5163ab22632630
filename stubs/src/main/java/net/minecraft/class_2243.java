// Stand-in for Minecraft's team command argument (intermediary class_2243): reads a team name and finds the team.
package net.minecraft;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;

public class class_2243 implements ArgumentType<String> {
    private static final DynamicCommandExceptionType UNKNOWN = new DynamicCommandExceptionType(
            name -> class_2561.method_48322("team.notFound", "Unknown team '%s'", name));

    public static class_2243 method_9482() {
        return new class_2243();
    }

    public static class_268 method_9480(CommandContext<class_2168> context, String name) throws CommandSyntaxException {
        String team = context.getArgument(name, String.class);
        class_268 found = context.getSource().method_9211().method_3845().method_1153(team);
        if (found == null) throw UNKNOWN.create(team);
        return found;
    }

    /**
     * With no listSuggestions override, no team names are suggested, unlike the game's argument,
     * which offers the scoreboard's teams.
     */
    @Override
    public String parse(StringReader reader) throws CommandSyntaxException {
        return reader.readUnquotedString();
    }
}
