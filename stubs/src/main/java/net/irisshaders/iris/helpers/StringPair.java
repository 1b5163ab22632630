// Stand-in for Iris (an absent mod, not served by any registry): a key and value; does nothing useful, only lets the mod compile.
package net.irisshaders.iris.helpers;

/** A define's name and value. */
public record StringPair(String key, String value) {
}
