// Stand-in for Minecraft's structure template manager (intermediary class_3485): vanilla templates are not rebuilt; it holds none.
package net.minecraft;

public class class_3485 {
}
