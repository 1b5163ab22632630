// Stand-in for Minecraft's a server command source (intermediary class_2168): TODO.
package net.minecraft;

public class class_2168 implements class_2172 {
}
