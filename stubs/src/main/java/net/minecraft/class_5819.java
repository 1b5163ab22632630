// Stand-in for Minecraft's random source (intermediary class_5819): whole numbers, doubles and booleans from a seed.
package net.minecraft;

public interface class_5819 {
    /**
     * Gives the thread-local kind (class_6677) seeded from ThreadLocalRandom; vanilla's create
     * gives the checked kind, as method_43049 does here.
     */
    static class_5819 method_43047() {
        return new class_6677(java.util.concurrent.ThreadLocalRandom.current().nextLong());
    }

    /** A random for one thread's use (client addition). */
    static class_5819 method_43053() {
        return new class_6677(java.util.concurrent.ThreadLocalRandom.current().nextLong());
    }

    static class_5819 method_43049(long seed) {
        return new class_5820(seed);
    }

    class_5819 method_38420();

    class_6574 method_38421();

    void method_43052(long seed);

    int method_43054();

    int method_43048(int bound);

    long method_43055();

    boolean method_43056();

    float method_43057();

    double method_43058();

    double method_43059();
}
