// Stand-in for Mojang's brigadier (not served by any registry): how far a command line parsed, and why it stopped.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The outcome of {@link CommandDispatcher#parse}: the nodes matched, the arguments read, the
 * reader at the first input not consumed, and the errors of the children tried there.
 */
public class ParseResults<S> {
    private final S source;
    private final StringReader reader;
    /**
     * Holds the arguments and matched nodes itself, whereas brigadier's ParseResults keeps them in
     * a CommandContextBuilder.
     */
    private final Map<String, Object> arguments;
    private final List<CommandNode<S>> nodes;
    private final Map<CommandNode<S>, CommandSyntaxException> exceptions;

    public ParseResults(S source, StringReader reader, Map<String, Object> arguments, List<CommandNode<S>> nodes,
                        Map<CommandNode<S>, CommandSyntaxException> exceptions) {
        this.source = source;
        this.reader = reader;
        this.arguments = arguments;
        this.nodes = List.copyOf(nodes);
        this.exceptions = Collections.unmodifiableMap(exceptions);
    }

    public S getSource() {
        return source;
    }

    /** The reader, its cursor where parsing stopped; fully read when the whole line matched. */
    public StringReader getReader() {
        return reader;
    }

    /** The parsed argument values by name. */
    public Map<String, Object> getArguments() {
        return Collections.unmodifiableMap(arguments);
    }

    /** The matched nodes from the command's first word on. */
    public List<CommandNode<S>> getNodes() {
        return nodes;
    }

    /** Why each child tried where parsing stopped did not match. */
    public Map<CommandNode<S>, CommandSyntaxException> getExceptions() {
        return exceptions;
    }
}
