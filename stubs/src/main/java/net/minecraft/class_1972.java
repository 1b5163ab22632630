// Stand-in for Minecraft's vanilla biome keys (intermediary class_1972): the keys, and the plain biomes a new biome registry starts with.
package net.minecraft;

public final class class_1972 {
    public static final class_5321<class_1959> field_9408 = key("warm_ocean");
    public static final class_5321<class_1959> field_9409 = key("forest");
    public static final class_5321<class_1959> field_9412 = key("birch_forest");
    public static final class_5321<class_1959> field_9414 = key("flower_forest");
    public static final class_5321<class_1959> field_9415 = key("badlands");
    public static final class_5321<class_1959> field_9417 = key("jungle");
    public static final class_5321<class_1959> field_9418 = key("deep_frozen_ocean");
    public static final class_5321<class_1959> field_9419 = key("stony_shore");
    public static final class_5321<class_1959> field_9420 = key("taiga");
    public static final class_5321<class_1959> field_9423 = key("ocean");
    public static final class_5321<class_1959> field_9424 = key("desert");
    public static final class_5321<class_1959> field_9430 = key("savanna_plateau");
    public static final class_5321<class_1959> field_9434 = key("beach");
    public static final class_5321<class_1959> field_9435 = key("frozen_ocean");
    public static final class_5321<class_1959> field_9438 = key("river");
    public static final class_5321<class_1959> field_9439 = key("deep_lukewarm_ocean");
    public static final class_5321<class_1959> field_9440 = key("bamboo_jungle");
    public static final class_5321<class_1959> field_9441 = key("lukewarm_ocean");
    public static final class_5321<class_1959> field_9443 = key("eroded_badlands");
    public static final class_5321<class_1959> field_9446 = key("deep_ocean");
    public static final class_5321<class_1959> field_9449 = key("savanna");
    public static final class_5321<class_1959> field_9451 = key("plains");
    public static final class_5321<class_1959> field_9453 = key("ice_spikes");
    public static final class_5321<class_1959> field_9454 = key("snowy_taiga");
    public static final class_5321<class_1959> field_9455 = key("field_9455");
    public static final class_5321<class_1959> field_9462 = key("mushroom_fields");
    public static final class_5321<class_1959> field_9463 = key("frozen_river");
    public static final class_5321<class_1959> field_9467 = key("cold_ocean");
    public static final class_5321<class_1959> field_9470 = key("deep_cold_ocean");
    public static final class_5321<class_1959> field_9471 = key("swamp");
    public static final class_5321<class_1959> field_9473 = key("the_void");
    public static final class_5321<class_1959> field_9475 = key("dark_forest");
    public static final class_5321<class_1959> field_9478 = key("snowy_beach");
    public static final class_5321<class_1959> field_28107 = key("dripstone_caves");
    public static final class_5321<class_1959> field_29218 = key("lush_caves");
    public static final class_5321<class_1959> field_34470 = key("meadow");
    public static final class_5321<class_1959> field_34471 = key("grove");
    public static final class_5321<class_1959> field_34472 = key("snowy_slopes");
    public static final class_5321<class_1959> field_34474 = key("jagged_peaks");
    public static final class_5321<class_1959> field_34475 = key("stony_peaks");
    public static final class_5321<class_1959> field_35111 = key("wooded_badlands");
    public static final class_5321<class_1959> field_35112 = key("sunflower_plains");
    public static final class_5321<class_1959> field_35113 = key("old_growth_pine_taiga");
    public static final class_5321<class_1959> field_35114 = key("windswept_savanna");
    public static final class_5321<class_1959> field_35115 = key("frozen_peaks");
    public static final class_5321<class_1959> field_35116 = key("windswept_hills");
    public static final class_5321<class_1959> field_35117 = key("snowy_plains");
    public static final class_5321<class_1959> field_35118 = key("sparse_jungle");
    public static final class_5321<class_1959> field_35119 = key("old_growth_spruce_taiga");
    public static final class_5321<class_1959> field_37543 = key("deep_dark");
    public static final class_5321<class_1959> field_38748 = key("mangrove_swamp");
    public static final class_5321<class_1959> field_42720 = key("cherry_grove");

    private class_1972() {
    }

    private static class_5321<class_1959> key(String path) {
        return class_5321.method_29179(class_7924.field_41236, class_2960.method_60656(path));
    }

    /** Fills a new biome registry with a plain biome (a temperature, no precipitation where vanilla has none) per key. */
    static void fill(class_2370<class_1959> registry) {
        registry.register(field_9408.method_29177(), new class_1959(0.5F));
        registry.register(field_9409.method_29177(), new class_1959(0.7F));
        registry.register(field_9412.method_29177(), new class_1959(0.6F));
        registry.register(field_9414.method_29177(), new class_1959(0.7F));
        registry.register(field_9415.method_29177(), new class_1959(2.0F, false));
        registry.register(field_9417.method_29177(), new class_1959(0.95F));
        // 0.0 here, where vanilla has 0.5 plus a frozen temperature modifier that the stub biome
        // cannot carry.
        registry.register(field_9418.method_29177(), new class_1959(0.0F));
        registry.register(field_9419.method_29177(), new class_1959(0.25F));
        registry.register(field_9420.method_29177(), new class_1959(0.25F));
        registry.register(field_9423.method_29177(), new class_1959(0.5F));
        registry.register(field_9424.method_29177(), new class_1959(2.0F, false));
        registry.register(field_9430.method_29177(), new class_1959(2.0F, false));
        registry.register(field_9434.method_29177(), new class_1959(0.8F));
        registry.register(field_9435.method_29177(), new class_1959(0.0F));
        registry.register(field_9438.method_29177(), new class_1959(0.5F));
        registry.register(field_9439.method_29177(), new class_1959(0.5F));
        registry.register(field_9440.method_29177(), new class_1959(0.95F));
        registry.register(field_9441.method_29177(), new class_1959(0.5F));
        registry.register(field_9443.method_29177(), new class_1959(2.0F, false));
        registry.register(field_9446.method_29177(), new class_1959(0.5F));
        registry.register(field_9449.method_29177(), new class_1959(2.0F, false));
        registry.register(field_9451.method_29177(), new class_1959(0.8F));
        registry.register(field_9453.method_29177(), new class_1959(0.0F));
        // 0.0 here against vanilla's -0.5; both are below 0.15, so both give snow.
        registry.register(field_9454.method_29177(), new class_1959(0.0F));
        registry.register(field_9455.method_29177(), new class_1959(0.5F));
        // 0.8 here, where vanilla's mushroom fields have 0.9.
        registry.register(field_9462.method_29177(), new class_1959(0.8F));
        registry.register(field_9463.method_29177(), new class_1959(0.0F));
        registry.register(field_9467.method_29177(), new class_1959(0.25F));
        registry.register(field_9470.method_29177(), new class_1959(0.25F));
        registry.register(field_9471.method_29177(), new class_1959(0.8F));
        registry.register(field_9473.method_29177(), new class_1959(0.5F, false));
        registry.register(field_9475.method_29177(), new class_1959(0.7F));
        registry.register(field_9478.method_29177(), new class_1959(0.0F));
        // 0.5 here, where vanilla's dripstone caves have 0.8.
        registry.register(field_28107.method_29177(), new class_1959(0.5F));
        registry.register(field_29218.method_29177(), new class_1959(0.5F));
        registry.register(field_34470.method_29177(), new class_1959(0.5F));
        // 0.0 here against vanilla's -0.2, and snowy slopes below get 0.0 against -0.3; all are
        // below 0.15, so snow either way.
        registry.register(field_34471.method_29177(), new class_1959(0.0F));
        registry.register(field_34472.method_29177(), new class_1959(0.0F));
        // -0.5 here, where vanilla has -0.7 for both jagged and frozen peaks.
        registry.register(field_34474.method_29177(), new class_1959(-0.5F));
        registry.register(field_34475.method_29177(), new class_1959(1.0F));
        registry.register(field_35111.method_29177(), new class_1959(2.0F, false));
        registry.register(field_35112.method_29177(), new class_1959(0.8F));
        registry.register(field_35113.method_29177(), new class_1959(0.25F));
        registry.register(field_35114.method_29177(), new class_1959(2.0F, false));
        registry.register(field_35115.method_29177(), new class_1959(-0.5F));
        registry.register(field_35116.method_29177(), new class_1959(0.25F));
        registry.register(field_35117.method_29177(), new class_1959(0.0F));
        registry.register(field_35118.method_29177(), new class_1959(0.95F));
        registry.register(field_35119.method_29177(), new class_1959(0.25F));
        // 0.5 here, where vanilla's deep dark has 0.8.
        registry.register(field_37543.method_29177(), new class_1959(0.5F));
        // 0.0 here, where vanilla's mangrove swamp is 0.8. With the stub value, method_48162 gives
        // snow (0.0 < 0.15) where vanilla gives rain.
        registry.register(field_38748.method_29177(), new class_1959(0.0F));
        // 0.0 here, where vanilla's cherry grove is 0.5, so this snows where vanilla rains.
        registry.register(field_42720.method_29177(), new class_1959(0.0F));
        for (class_2960 id : registry.method_10235()) {
            String path = id.method_12832();
            if (!path.equals("the_void")) registry.tag(class_6908.field_37393, id);
            if (path.contains("ocean") || path.equals("river") || path.equals("frozen_river")) {
                registry.tag(class_6908.field_36509, id);
            }
        }
    }
}
