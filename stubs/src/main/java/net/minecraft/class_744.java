// Stand-in for Minecraft's Input (intermediary class_744): the movement keys held, as the host sets them.
package net.minecraft;

public class class_744 {
    public boolean field_3910;
    public boolean field_3909;
}
