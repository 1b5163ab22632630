// Stand-in for Minecraft's particle (intermediary class_2394): a marker; particles are not shown here.
package net.minecraft;

/**
 * Declares no methods, while Minecraft's particle effect interface at least gives its particle
 * type.
 */
public interface class_2394 {
}
