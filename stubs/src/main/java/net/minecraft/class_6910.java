// Stand-in for Minecraft's density function (intermediary class_6910): a value at a position; vanilla worldgen functions are
// not rebuilt, so the registry's functions are constant.
package net.minecraft;

public interface class_6910 {
    double method_40464(class_6912 pos);

    class_6910 method_40469(class_6915 visitor);

    /** A constant function. */
    static class_6910 constant(double value) {
        return new class_6910() {
            @Override
            public double method_40464(class_6912 pos) {
                return value;
            }

            @Override
            public class_6910 method_40469(class_6915 visitor) {
                return visitor.apply(this);
            }
        };
    }

    // a position a function is read at (DensityFunction.NoisePos)
    interface class_6912 {
        int comp_371();

        int comp_372();

        int comp_373();
    }

    // a plain position (DensityFunction.UnblendedNoisePos)
    record class_6914(int comp_371, int comp_372, int comp_373) implements class_6912 {
    }

    // a visitor that rebuilds functions (DensityFunction.DensityFunctionVisitor)
    interface class_6915 {
        class_6910 apply(class_6910 function);

        default class_7270 method_42358(class_7270 noise) {
            return noise;
        }
    }

    // a noise a function reads (DensityFunction.Noise)
    record class_7270(class_6880<class_5216.class_5487> comp_662, class_5216 comp_663) {
    }
}
