// Stand-in for Minecraft's server play network handler (intermediary class_3244): keeps and prints what is sent to the player.
package net.minecraft;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class class_3244 extends class_8609 {
    public class_3222 field_14140;
    public final List<class_2596<?>> sent = new CopyOnWriteArrayList<>();

    public class_3244(class_3222 player) {
        this.field_14140 = player;
    }

    public void method_14364(class_2596<?> packet) {
        sent.add(packet);
        String shown = packet instanceof Shown s ? s.shown() : null;
        if (shown != null) System.out.println("[to " + field_14140.method_5820() + "] " + shown);
    }

    /** A packet that prints as a line the player sees. */
    public interface Shown {
        String shown();
    }
}
