// Stand-in for Mojang's brigadier (not served by any registry): parses and dispatches the commands the mod registers.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

/**
 * Holds the command tree and runs command lines against it: {@link #execute(String, Object)}
 * walks literal and argument nodes word by word, skips nodes whose requirement the source fails,
 * and runs the command of the node the line ends at.
 */
public class CommandDispatcher<S> {
    /** Separates the words of a command line. */
    public static final char ARGUMENT_SEPARATOR_CHAR = ' ';

    private final RootCommandNode<S> root;

    public CommandDispatcher() {
        this(new RootCommandNode<>());
    }

    public CommandDispatcher(RootCommandNode<S> root) {
        this.root = root;
    }

    /** Adds a command; one with the same first word is merged into the existing one. */
    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> build = command.build();
        root.addChild(build);
        CommandNode<S> merged = root.getChild(build.getName());
        // Returns the node held under that name after merging, whereas brigadier returns the
        // freshly built node even when it was merged into an older one.
        return merged instanceof LiteralCommandNode<S> literal ? literal : build;
    }

    public RootCommandNode<S> getRoot() {
        return root;
    }

    /** Parses and runs {@code input} (no leading slash) for {@code source}; returns the command's result. */
    public int execute(String input, S source) throws CommandSyntaxException {
        return execute(parse(input, source));
    }

    public int execute(StringReader input, S source) throws CommandSyntaxException {
        return execute(parse(input, source));
    }

    /**
     * Runs a parsed line. Throws when input is left over (the one error found there, or an
     * unknown command or argument) or when the last node has no command.
     */
    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        StringReader reader = parse.getReader();
        if (reader.canRead()) {
            if (parse.getExceptions().size() == 1) {
                throw parse.getExceptions().values().iterator().next();
            }
            if (parse.getNodes().isEmpty()) {
                throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherUnknownCommand().createWithContext(reader);
            }
            throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherUnknownArgument().createWithContext(reader);
        }
        List<CommandNode<S>> nodes = parse.getNodes();
        CommandNode<S> last = nodes.isEmpty() ? null : nodes.get(nodes.size() - 1);
        Command<S> command = last == null ? null : last.getCommand();
        if (command == null) {
            if (last == null) {
                throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherUnknownCommand().createWithContext(reader);
            }
            // An incomplete line lists the usage of the possible next nodes in its message,
            // whereas brigadier throws its plain unknown-command error here.
            throw new CommandSyntaxException(CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherUnknownCommand(),
                    new LiteralMessage("Incomplete command, expected " + expected(last, parse.getSource())),
                    reader.getString(), reader.getCursor());
        }
        CommandContext<S> context = new CommandContext<>(parse.getSource(), reader.getString(),
                parse.getArguments(), command);
        return command.run(context);
    }

    /** What may follow {@code node} for {@code source}, such as {@code on | off | <enabled>}. */
    private String expected(CommandNode<S> node, S source) {
        StringJoiner options = new StringJoiner(" | ");
        for (CommandNode<S> child : node.getChildren()) {
            if (child.canUse(source)) {
                options.add(child.getUsageText());
            }
        }
        return options.length() == 0 ? "nothing more" : options.toString();
    }

    public ParseResults<S> parse(String command, S source) {
        return parse(new StringReader(command), source);
    }

    /** Matches as much of the line as the tree allows, without running anything. */
    public ParseResults<S> parse(StringReader command, S source) {
        return parseNodes(root, command, source, new LinkedHashMap<>(), List.of());
    }

    private ParseResults<S> parseNodes(CommandNode<S> node, StringReader original, S source,
                                       Map<String, Object> arguments, List<CommandNode<S>> path) {
        Map<CommandNode<S>, CommandSyntaxException> errors = new LinkedHashMap<>();
        List<ParseResults<S>> potentials = new ArrayList<>();
        int cursor = original.getCursor();
        for (CommandNode<S> child : node.getRelevantNodes(original)) {
            if (!child.canUse(source)) {
                continue;
            }
            Map<String, Object> childArguments = new LinkedHashMap<>(arguments);
            StringReader reader = new StringReader(original);
            try {
                child.parse(reader, childArguments);
                if (reader.canRead() && reader.peek() != ARGUMENT_SEPARATOR_CHAR) {
                    throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherExpectedArgumentSeparator()
                            .createWithContext(reader);
                }
            } catch (CommandSyntaxException failure) {
                errors.put(child, failure);
                continue;
            } catch (RuntimeException failure) {
                // Brigadier wraps a runtime failure as its parse-exception error; this stub files
                // it as an unknown argument that carries the failure's message.
                errors.put(child, new CommandSyntaxException(
                        CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherUnknownArgument(),
                        new LiteralMessage(String.valueOf(failure.getMessage())), original.getString(), cursor));
                continue;
            }
            List<CommandNode<S>> childPath = new ArrayList<>(path);
            childPath.add(child);
            // Descends only when a separator and at least one more character follow, and ignores
            // redirects, which brigadier follows here.
            if (reader.canRead(2)) {
                reader.skip();
                potentials.add(parseNodes(child, reader, source, childArguments, childPath));
            } else {
                potentials.add(new ParseResults<>(source, reader, childArguments, childPath, Map.of()));
            }
        }
        if (!potentials.isEmpty()) {
            ParseResults<S> best = potentials.get(0);
            for (ParseResults<S> candidate : potentials) {
                if (better(candidate, best)) {
                    best = candidate;
                }
            }
            return best;
        }
        return new ParseResults<>(source, new StringReader(original), arguments, path, errors);
    }

    /** Whole-line matches beat partial ones; then matches without errors; then the longer match. */
    private static boolean better(ParseResults<?> a, ParseResults<?> b) {
        boolean aDone = !a.getReader().canRead();
        boolean bDone = !b.getReader().canRead();
        if (aDone != bDone) {
            return aDone;
        }
        boolean aClean = a.getExceptions().isEmpty();
        boolean bClean = b.getExceptions().isEmpty();
        if (aClean != bClean) {
            return aClean;
        }
        // The longer match wins, whereas brigadier's ordering stops at the first two rules and
        // keeps the first child tried among equals.
        return a.getReader().getCursor() > b.getReader().getCursor();
    }
}
