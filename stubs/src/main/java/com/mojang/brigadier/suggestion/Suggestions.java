// Stand-in for Mojang's brigadier (not served by any registry): the completions offered for an argument.
package com.mojang.brigadier.suggestion;

import java.util.List;
import java.util.concurrent.CompletableFuture;

/** Completion texts for the input from a start position on. */
public class Suggestions {
    private static final Suggestions EMPTY = new Suggestions(0, List.of());

    /**
     * Keeps a start and plain strings, unlike brigadier's StringRange and Suggestion objects,
     * which may carry tooltips.
     */
    private final int start;
    private final List<String> texts;

    public Suggestions(int start, List<String> texts) {
        this.start = start;
        this.texts = List.copyOf(texts);
    }

    /** Where in the input the completions replace text. */
    public int getStart() {
        return start;
    }

    /** The completion texts, in the order they were offered. */
    public List<String> getList() {
        return texts;
    }

    public boolean isEmpty() {
        return texts.isEmpty();
    }

    public static CompletableFuture<Suggestions> empty() {
        return CompletableFuture.completedFuture(EMPTY);
    }

    @Override
    public String toString() {
        return "Suggestions" + texts + " at " + start;
    }
}
