// Stand-in for Minecraft's NBT value (intermediary class_2520): a typed value that writes itself in the NBT binary form.
package net.minecraft;

import java.io.DataOutput;
import java.io.IOException;

public interface class_2520 {
    byte field_33250 = 0;
    byte field_33251 = 1;
    byte field_33252 = 2;
    byte field_33253 = 3;
    byte field_33254 = 4;
    byte field_33255 = 5;
    byte field_33256 = 6;
    byte field_33257 = 7;
    byte field_33258 = 8;
    byte field_33259 = 9;
    byte field_33260 = 10;
    byte field_33261 = 11;
    byte field_33262 = 12;
    byte field_33263 = 99;

    /** The type id. */
    byte method_10711();

    /** Writes the payload (no type, no name). */
    void method_10713(DataOutput out) throws IOException;

    /** A deep copy. */
    class_2520 method_10707();

    /** The value as a string: the text of a string tag, else its printed form. */
    default String method_10714() {
        return toString();
    }
}
