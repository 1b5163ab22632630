// Stand-in for Mojang's brigadier (not served by any registry): the body a command node runs.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** What runs when the input ends at a node; returns a result count. */
@FunctionalInterface
public interface Command<S> {

    /** The usual result of a command that did its one thing. */
    int SINGLE_SUCCESS = 1;

    int run(CommandContext<S> context) throws CommandSyntaxException;
}
