// Stand-in for Mojang's brigadier (not served by any registry): a plain-string error message.
package com.mojang.brigadier;

/** A {@link Message} holding a fixed string. */
public class LiteralMessage implements Message {
    private final String string;

    public LiteralMessage(String string) {
        this.string = string;
    }

    @Override
    public String getString() {
        return string;
    }

    @Override
    public String toString() {
        return string;
    }
}
