// Stand-in for Minecraft's chunk section (intermediary class_2826): a 16³ block state container and a 4³ biome container,
// with counts of non-air and randomly ticking blocks, written to and read from packets.
package net.minecraft;

import java.util.function.Predicate;

public class class_2826 {
    private final class_2841<class_2680> states;
    private class_7522<class_6880<class_1959>> biomes;
    private short nonEmpty;
    private short ticking;

    public class_2826(class_2841<class_2680> states, class_7522<class_6880<class_1959>> biomes) {
        this.states = states;
        this.biomes = biomes;
        method_12253();
    }

    public class_2826(class_2378<class_1959> biomeRegistry) {
        this(new class_2841<>(class_2248.field_10651, class_2246.field_10124.method_9564(), class_2841.class_6563.field_34569),
                new class_2841<>(biomeRegistry.method_40295(), biomeRegistry.method_40290(class_1972.field_9451),
                        class_2841.class_6563.field_34570));
    }

    public class_2680 method_12254(int x, int y, int z) {
        return states.method_12321(x, y, z);
    }

    public class_2680 method_16675(int x, int y, int z, class_2680 state) {
        return method_12256(x, y, z, state, true);
    }

    /**
     * The lock flag is ignored, and the swap is the same either way. Minecraft takes the
     * container's lock only when the flag is true.
     */
    public class_2680 method_12256(int x, int y, int z, class_2680 state, boolean lock) {
        class_2680 old = states.method_12336(x, y, z, state);
        if (!old.method_26215()) nonEmpty--;
        if (!state.method_26215()) nonEmpty++;
        if (ticks(old)) ticking--;
        if (ticks(state)) ticking++;
        return old;
    }

    /** Whether a block ticks randomly: plants, leaves and snow layers grow or change. */
    private static boolean ticks(class_2680 state) {
        class_2248.Kind kind = state.method_26204().kind();
        return kind == class_2248.Kind.LEAVES || kind == class_2248.Kind.SNOW_LAYER
                || state.method_26204() instanceof class_3830 || state.method_27852(class_2246.field_10219);
    }

    public void method_12253() {
        short n = 0;
        short t = 0;
        for (class_2680 state : states.values()) {
            if (!state.method_26215()) n++;
            if (ticks(state)) t++;
        }
        nonEmpty = n;
        ticking = t;
    }

    public boolean method_38292() {
        return nonEmpty == 0;
    }

    public boolean method_12262() {
        return ticking > 0;
    }

    public boolean method_19523(Predicate<class_2680> test) {
        return states.method_19526(test);
    }

    public class_2841<class_2680> method_12265() {
        return states;
    }

    public class_7522<class_6880<class_1959>> method_38294() {
        return biomes;
    }

    public class_6880<class_1959> method_38293(int x, int y, int z) {
        return biomes.method_12321(x, y, z);
    }

    /** Writes the non-air count, the states and the biomes. */
    public void method_12257(class_2540 buf) {
        buf.writeShort(nonEmpty);
        states.method_12326(buf);
        biomes.method_39957().method_12326(buf);
    }

    /** Reads what method_12257 wrote. */
    public void method_12258(class_2540 buf) {
        nonEmpty = buf.readShort();
        states.method_12322(buf);
        class_2841<class_6880<class_1959>> read = biomes.method_39957();
        read.method_12322(buf);
        biomes = read;
        method_12253();
    }

    public int method_12260() {
        class_2540 buf = new class_2540(io.netty.buffer.Unpooled.buffer());
        method_12257(buf);
        return buf.readableBytes();
    }
}
