// Stand-in for Mojang's brigadier (not served by any registry): marks the kind of a command error.
package com.mojang.brigadier.exceptions;

/** The kind of a {@link CommandSyntaxException}. */
public interface CommandExceptionType {
}
