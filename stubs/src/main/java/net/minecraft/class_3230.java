// Stand-in for Minecraft's a chunk ticket kind (intermediary class_3230): TODO.
package net.minecraft;

public class class_3230<T> {
}
