// Stand-in for Minecraft's ServerInfo (intermediary class_642): a server's name and address.
package net.minecraft;

public class class_642 {
    public String field_3752;
    public String field_3761;

    public class_642(String name, String address) {
        this.field_3752 = name;
        this.field_3761 = address;
    }
}
