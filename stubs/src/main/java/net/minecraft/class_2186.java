// Stand-in for Minecraft's entity command argument (intermediary class_2186): reads a player name or selector.
package net.minecraft;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public class class_2186 implements ArgumentType<class_2300> {
    private final boolean single;

    private class_2186(boolean single) {
        this.single = single;
    }

    public static class_2186 method_9305() {
        return new class_2186(true);
    }

    public static class_2186 method_9308() {
        return new class_2186(false);
    }

    public static class_3222 method_9315(CommandContext<class_2168> context, String name) throws CommandSyntaxException {
        return context.getArgument(name, class_2300.class).method_9811(context.getSource());
    }

    public static Collection<class_3222> method_9312(CommandContext<class_2168> context, String name)
            throws CommandSyntaxException {
        List<class_3222> found = context.getArgument(name, class_2300.class).method_9813(context.getSource());
        if (found.isEmpty()) throw class_2300.NOT_FOUND.create();
        return found;
    }

    @Override
    public class_2300 parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        // Reads '@' and one more character only, so options in brackets such as @a[limit=1] are
        // left unread, unlike the game's selector reader.
        if (reader.canRead() && reader.peek() == '@') {
            reader.skip();
            if (reader.canRead()) reader.skip();
        } else {
            while (reader.canRead() && reader.peek() != ' ') reader.skip();
        }
        return new class_2300(reader.getString().substring(start, reader.getCursor()), single);
    }

    @Override
    public <S> CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
        if (context.getSource() instanceof class_2168 source) {
            // Only online player names are offered; the game also suggests the selectors.
            List<String> names = source.method_9211().method_3760().method_14571().stream().map(class_3222::method_5820).toList();
            return class_2172.method_9264(names.stream(), builder);
        }
        return Suggestions.empty();
    }
}
