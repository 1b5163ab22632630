// Stand-in for Mojang's brigadier (not served by any registry): a typed command argument that parses itself from the input.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.concurrent.CompletableFuture;

/** Reads one value of type {@code T} at the reader's cursor, leaving the cursor after it. */
public interface ArgumentType<T> {

    /**
     * Unlike brigadier's interface, this one declares no getExamples method.
     */
    T parse(StringReader reader) throws CommandSyntaxException;

    /** Completions for this argument; none unless a type offers some. */
    default <S> CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
        return Suggestions.empty();
    }
}
