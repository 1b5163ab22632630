// Stand-in for Minecraft's map colour (intermediary class_3620): a block's colour on maps, by kind of block.
package net.minecraft;

public final class class_3620 {
    public final int field_16011;

    private class_3620(int color) {
        this.field_16011 = color;
    }

    static class_3620 of(class_2680 state) {
        if (state.method_26215()) return new class_3620(0);
        String id = class_7923.field_41175.method_10221(state.method_26204()).method_12832();
        // The colour is guessed from the block's kind and id text; Minecraft sets each block's map
        // colour in its settings, from a fixed palette.
        return new class_3620(switch (state.method_26204().kind()) {
            case WATER -> 0x4040FF;
            case LAVA -> 0xFF0000;
            case LEAVES, PLANT -> 0x007C00;
            case SNOW_LAYER -> 0xFFFFFF;
            default -> id.contains("snow") ? 0xFFFFFF
                    : id.contains("ice") ? 0xA0A0FF
                    : id.equals("grass_block") ? 0x7FB238
                    : id.contains("sand") && !id.contains("red") ? 0xF7E9A3
                    : id.contains("red_sand") ? 0xD87F33
                    : id.contains("dirt") || id.contains("mud") || id.equals("podzol") ? 0x976D4D
                    : id.contains("terracotta") ? 0x9E5E4A
                    : id.contains("clay") ? 0xA4A8B8
                    : id.contains("log") || id.contains("wood") ? 0x8F7748
                    : 0x707070;
        });
    }
}
