// Stand-in for Minecraft's named constant (intermediary class_3542): something with a lower-case name.
package net.minecraft;

/**
 * Only the name method here; Minecraft's interface also has codec helpers.
 */
public interface class_3542 {
    String method_15434();
}
