// Stand-in for Minecraft's double Perlin noise (intermediary class_5216): octaves of two Perlin noises, per its parameters.
package net.minecraft;

import java.util.List;

public class class_5216 {
    private final class_3756[] first;
    private final class_3756[] second;
    private final double[] amplitudes;
    private final int firstOctave;

    private class_5216(class_5819 random, class_5487 parameters) {
        this.firstOctave = parameters.comp_2516();
        this.amplitudes = parameters.comp_2517().stream().mapToDouble(Double::doubleValue).toArray();
        this.first = new class_3756[amplitudes.length];
        this.second = new class_3756[amplitudes.length];
        for (int i = 0; i < amplitudes.length; i++) {
            first[i] = new class_3756(random);
            second[i] = new class_3756(random);
        }
    }

    public static class_5216 method_39123(class_5819 random, class_5487 parameters) {
        return new class_5216(random, parameters);
    }

    /** Noise in about [-1, 1] at a point. */
    public double method_27406(double x, double y, double z) {
        double total = 0;
        double weight = 0;
        double frequency = Math.pow(2.0, firstOctave);
        double amplitude = 1.0;
        for (int i = 0; i < amplitudes.length; i++) {
            if (amplitudes[i] != 0) {
                double a = amplitudes[i] * amplitude;
                total += a * first[i].method_33658(x * frequency, y * frequency, z * frequency);
                total += a * second[i].method_33658(x * frequency * 1.0181268882175227,
                        y * frequency * 1.0181268882175227, z * frequency * 1.0181268882175227);
                weight += 2 * Math.abs(a);
            }
            frequency *= 2.0;
            amplitude /= 2.0;
        }
        // Divides by the summed absolute octave weights, so the result stays in [-1, 1] when each
        // sample does; vanilla instead scales by a fixed factor taken from the span of nonzero
        // octaves.
        return weight == 0 ? 0 : total / weight;
    }

    // noise parameters (DoublePerlinNoiseSampler.NoiseParameters)
    public record class_5487(int comp_2516, List<Double> comp_2517) {
    }
}
