// Stand-in for Minecraft's a villager (intermediary class_1646): TODO.
package net.minecraft;

public class class_1646 extends class_1308 {
}
