// Stand-in for Minecraft's tick scheduler (intermediary class_6756): keeps scheduled ticks by position.
package net.minecraft;

public interface class_6756<T> {
    void schedule(class_2338 pos, T type, int delay);
}
