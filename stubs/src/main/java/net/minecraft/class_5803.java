// Stand-in for Minecraft's cave vines (intermediary class_5803): the berries property.
package net.minecraft;

public interface class_5803 {
    class_2746 field_28688 = class_2746.method_11825("berries");
}
