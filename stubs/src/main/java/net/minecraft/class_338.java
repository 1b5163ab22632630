// Stand-in for Minecraft's ChatHud (intermediary class_338): the chat lines, kept in order (and printed).
package net.minecraft;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class class_338 {
    /** Every line the chat got, in order. */
    public final List<class_2561> messages = new CopyOnWriteArrayList<>();

    public void method_1812(class_2561 message) {
        // Every line is kept here, where Minecraft keeps only the newest 100.
        messages.add(message);
        System.out.println("[CHAT] " + message.getString());
    }
}
