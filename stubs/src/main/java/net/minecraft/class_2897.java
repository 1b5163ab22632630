// Stand-in for Minecraft's flat chunk generator (intermediary class_2897): its flat world settings.
package net.minecraft;

public class class_2897 extends class_2794 {
    private final class_3232 config;

    public class_2897(class_3232 config, class_1966 biomes) {
        super(biomes);
        this.config = config;
    }

    public class_3232 method_28545() {
        return config;
    }
}
