// Stand-in for Minecraft's server-side network handler base (intermediary class_8609): holds the connection.
package net.minecraft;

public class class_8609 {
    protected final class_2535 field_45013 = new class_2535();
}
