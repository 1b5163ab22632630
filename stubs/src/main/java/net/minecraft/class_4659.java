// Stand-in for Minecraft's a beehive tree decorator (intermediary class_4659): TODO.
package net.minecraft;

public class class_4659 extends class_4662 {
}
