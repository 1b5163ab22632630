// Stand-in for Minecraft's a set of holders (intermediary class_6885): TODO.
package net.minecraft;

public interface class_6885<T> extends Iterable<class_6880<T>> {
}
