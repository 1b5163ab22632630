// Stand-in for Minecraft's TranslatableTextContent (intermediary class_2588): a translation key, a fallback and arguments.
package net.minecraft;

public class class_2588 implements class_7417 {
    private final String key;
    private final String fallback;
    private final Object[] args;

    public class_2588(String key, String fallback, Object[] args) {
        this.key = key;
        this.fallback = fallback;
        this.args = args;
    }

    public String method_11022() {
        return key;
    }
}
