// Stand-in for Minecraft's CompassItem (intermediary class_1759): the compass item.
package net.minecraft;

public class class_1759 extends class_1792 {
    public class_1759(String id) {
        super(id, null);
    }
}
