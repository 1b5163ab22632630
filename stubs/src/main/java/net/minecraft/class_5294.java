// Stand-in for Minecraft's DimensionEffects (intermediary class_5294): whether a dimension's ambient light is constant (darkened, as in the Nether).
package net.minecraft;

public class class_5294 {
    private final boolean darkened;

    public class_5294(boolean darkened) {
        this.darkened = darkened;
    }

    public boolean method_29993() {
        return darkened;
    }
}
