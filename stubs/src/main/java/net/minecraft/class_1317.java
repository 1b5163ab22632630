// Stand-in for Minecraft's spawn rules per entity type (intermediary class_1317): TODO.
package net.minecraft;

public final class class_1317 {

    // a spawn rule (SpawnRestriction.SpawnPredicate)
    public interface class_4306<T extends class_1297> {
    }
}
