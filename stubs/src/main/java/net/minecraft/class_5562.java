// Stand-in for Minecraft's block entity tick runner (intermediary class_5562): ticks, and says when it is done.
package net.minecraft;

public interface class_5562 {
    void method_31703();

    boolean method_31704();

    class_2338 method_31705();

    String method_31706();
}
