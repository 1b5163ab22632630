// Stand-in for Minecraft's server world properties (intermediary class_5268): adds whether the world has been set up once.
package net.minecraft;

public interface class_5268 extends class_5269 {
    boolean method_222();

    void method_223(boolean initialized);
}
