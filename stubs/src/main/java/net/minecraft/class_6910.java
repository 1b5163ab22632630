// Stand-in for Minecraft's a density function (intermediary class_6910): TODO.
package net.minecraft;

public interface class_6910 {

    // a noise position (DensityFunction.UnblendedNoisePos)
    public static final class class_6914 {
    }

    // a density function visitor (DensityFunction.DensityFunctionVisitor)
    public interface class_6915 {
    }

    // a density-function noise holder (DensityFunction.Noise)
    public static final class class_7270 {
    }
}
