// Stand-in for Minecraft's a scoreboard team (intermediary class_268): TODO.
package net.minecraft;

public class class_268 {
}
