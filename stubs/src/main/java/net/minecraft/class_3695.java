// Stand-in for Minecraft's Profiler (intermediary class_3695): named sections; the stand-in's profiler keeps no timings.
package net.minecraft;

public interface class_3695 {
    /** A profiler that measures nothing. */
    class_3695 NONE = new class_3695() {
        @Override
        public void method_15396(String location) {
        }

        @Override
        public void method_15407() {
        }

        @Override
        public void method_15405(String location) {
        }
    };

    /**
     * Minecraft's profiler also marks ticks and counts visits.
     */
    void method_15396(String location);

    void method_15407();

    void method_15405(String location);
}
