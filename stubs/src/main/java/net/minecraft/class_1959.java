// Stand-in for Minecraft's biome (intermediary class_1959): a temperature, whether it has precipitation, and plain
// grass and foliage colours from the temperature.
package net.minecraft;

import java.util.List;

public final class class_1959 {
    private final float temperature;
    private final boolean precipitation;

    public class_1959(float temperature) {
        this(temperature, true);
    }

    public class_1959(float temperature, boolean precipitation) {
        this.temperature = temperature;
        this.precipitation = precipitation;
    }

    public float method_8712() {
        return temperature;
    }

    /**
     * Precipitation at a spot, as vanilla rolls it: none where the biome has none, snow where its temperature, 0.00125
     * lower a block above Y 80, is below 0.15, else rain.
     */
    public class_1963 method_48162(class_2338 pos) {
        if (!precipitation) return class_1963.field_9384;
        // Leaves out vanilla's noise term and temperature modifier. At 0.2 and Y 160 this gives
        // 0.2 - 80 × 0.00125 = 0.1, so snow.
        float t = pos.method_10264() > 80 ? temperature - (pos.method_10264() - 80) * 0.00125F : temperature;
        return t < 0.15F ? class_1963.field_9383 : class_1963.field_9382;
    }

    /** Grass colour: from dry yellow-green (warm) to cool blue-green. */
    public int method_8711(double x, double z) {
        // Fixed colours by temperature, where vanilla reads a colour map with downfall.
        return temperature >= 1.5F ? 0xBFB755 : temperature < 0.3F ? 0x80B497 : 0x91BD59;
    }

    public int method_8698() {
        return temperature >= 1.5F ? 0xAEA42A : temperature < 0.3F ? 0x60A17B : 0x77AB2F;
    }

    /** Water colour: vanilla's default water (client addition). */
    public int method_8687() {
        return 0x3F76E4;
    }

    /** The ambient particles: none in the stand-in (client addition). */
    public java.util.Optional<class_4761> method_24378() {
        return java.util.Optional.empty();
    }

    public class_5485 method_30970() {
        return class_5485.EMPTY;
    }

    // a biome's precipitation (Biome.Precipitation)
    public enum class_1963 {
        field_9384,
        field_9382,
        field_9383
    }
}
