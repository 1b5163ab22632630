// Stand-in for Minecraft's a bee nest's block entity (intermediary class_4482): TODO.
package net.minecraft;

public class class_4482 extends class_2586 {

    // a bee kept in a nest (BeehiveBlockEntity.BeeData)
    public static final class class_9309 {
    }
}
