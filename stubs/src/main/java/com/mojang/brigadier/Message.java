// Stand-in for Mojang's brigadier (not served by any registry): text carried by command errors.
package com.mojang.brigadier;

/** A piece of text a command error shows; Minecraft's {@code class_2561} is one. */
public interface Message {

    /** The plain text of this message. */
    String getString();
}
