// Stand-in for Minecraft's text component (intermediary class_2561): literal or translatable text with a style and siblings; getString gives the plain text.
package net.minecraft;

import com.mojang.brigadier.Message;
import java.util.List;

public interface class_2561 extends Message {
    static class_5250 method_43470(String text) {
        return new class_5250(text, null, null, new Object[0]);
    }

    static class_5250 method_43473() {
        return method_43470("");
    }

    static class_5250 method_43471(String key) {
        return new class_5250(null, key, null, new Object[0]);
    }

    static class_5250 method_43469(String key, Object... args) {
        return new class_5250(null, key, null, args);
    }

    static class_5250 method_48321(String key, String fallback) {
        return new class_5250(null, key, fallback, new Object[0]);
    }

    static class_5250 method_48322(String key, String fallback, Object... args) {
        return new class_5250(null, key, fallback, args);
    }

    /** The plain text of this component and its siblings. */
    @Override
    String getString();

    class_2583 method_10866();

    /** What the text holds: a translation for translated text, else plain content (client addition). */
    default class_7417 method_10851() {
        // Literal text gets the fixed field_39004 content and loses its string, and a fallback
        // given to method_48321 or method_48322 is dropped, unlike Minecraft, which keeps both.
        return this instanceof class_5250 text && text.key() != null
                ? new class_2588(text.key(), null, text.args()) : class_7417.field_39004;
    }

    List<class_2561> method_10855();

    class_5250 method_27661();
}
