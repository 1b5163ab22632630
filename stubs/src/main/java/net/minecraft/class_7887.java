// Stand-in for Minecraft's built-in registries (intermediary class_7887): a fresh set of the vanilla registries.
package net.minecraft;

public final class class_7887 {
    private class_7887() {
    }

    public static class_7225.class_7874 method_46817() {
        return new class_5455.Simple(true);
    }
}
