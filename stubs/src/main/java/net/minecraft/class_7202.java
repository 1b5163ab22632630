// Stand-in for Minecraft's PendingUpdateManager (intermediary class_7202): predicted block states.
package net.minecraft;

public class class_7202 {
}
