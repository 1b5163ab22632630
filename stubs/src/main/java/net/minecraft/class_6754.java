// Stand-in for Minecraft's empty tick scheduler (intermediary class_6754): schedules nothing.
package net.minecraft;

public interface class_6754<T> extends class_6756<T> {
    static <T> class_6754<T> method_39362() {
        return new class_6754<>() {
            @Override
            public void schedule(class_2338 pos, T type, int delay) {
            }
        };
    }
}
