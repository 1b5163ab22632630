// Stand-in for Mojang's brigadier (not served by any registry): collects completions for an argument.
package com.mojang.brigadier.suggestion;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

/** Gathers completion texts for the input from {@link #getStart()} on. */
public class SuggestionsBuilder {
    private final String input;
    private final int start;
    private final String remaining;
    private final List<String> result = new ArrayList<>();

    public SuggestionsBuilder(String input, int start) {
        this.input = input;
        this.start = start;
        this.remaining = input.substring(start);
    }

    public String getInput() {
        return input;
    }

    public int getStart() {
        return start;
    }

    /** The input being completed, from the start on. */
    public String getRemaining() {
        return remaining;
    }

    public String getRemainingLowerCase() {
        return remaining.toLowerCase(Locale.ROOT);
    }

    /** Offers a completion; one equal to what is already typed is skipped. */
    public SuggestionsBuilder suggest(String text) {
        if (!text.equals(remaining)) {
            result.add(text);
        }
        return this;
    }

    public SuggestionsBuilder suggest(int value) {
        result.add(Integer.toString(value));
        return this;
    }

    public Suggestions build() {
        // Keeps the offered order and any duplicates, unlike brigadier, which drops duplicate
        // suggestions and sorts them ignoring case.
        return new Suggestions(start, result);
    }

    public CompletableFuture<Suggestions> buildFuture() {
        return CompletableFuture.completedFuture(build());
    }
}
