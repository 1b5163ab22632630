// Stand-in for Mojang's brigadier (not served by any registry): the fluent builder of command nodes.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.Collection;
import java.util.function.Predicate;

/**
 * Builds a command node: its children ({@link #then}), its command ({@link #executes}) and who may
 * use it ({@link #requires}). Each setter returns the builder's own type, so calls chain.
 */
public abstract class ArgumentBuilder<S, T extends ArgumentBuilder<S, T>> {
    private final RootCommandNode<S> arguments = new RootCommandNode<>();
    private Command<S> command;
    private Predicate<S> requirement = source -> true;

    protected abstract T getThis();

    /** Adds the node {@code argument} builds as a child. */
    public T then(ArgumentBuilder<S, ?> argument) {
        // Brigadier's builder also offers redirect, fork and forward, and it refuses children on a
        // redirected node; this stub has none of these, so then always adds the child.
        arguments.addChild(argument.build());
        return getThis();
    }

    /** Adds a built node as a child. */
    public T then(CommandNode<S> argument) {
        arguments.addChild(argument);
        return getThis();
    }

    public Collection<CommandNode<S>> getArguments() {
        return arguments.getChildren();
    }

    /** Runs {@code command} when the input ends at this node. */
    public T executes(Command<S> command) {
        this.command = command;
        return getThis();
    }

    public Command<S> getCommand() {
        return command;
    }

    /** Lets only sources passing {@code requirement} use this node and what is below it. */
    public T requires(Predicate<S> requirement) {
        this.requirement = requirement;
        return getThis();
    }

    public Predicate<S> getRequirement() {
        return requirement;
    }

    /** The node with every child added so far. */
    public abstract CommandNode<S> build();
}
