// Stand-in for Minecraft's server-side network handler base (intermediary class_8609): holds the connection.
package net.minecraft;

public class class_8609 {
    protected final class_2535 field_45013 = new class_2535();

    /** Whether the player is the owner of an integrated server: never for the stand-in's dedicated server. */
    protected boolean method_52402() {
        return false;
    }
}
