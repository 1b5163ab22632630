// Stand-in for Minecraft's local random (intermediary class_6575): the same sequence as the checked random, unsynchronised.
package net.minecraft;

public class class_6575 extends class_5820 {
    public class_6575(long seed) {
        super(seed);
    }
}
