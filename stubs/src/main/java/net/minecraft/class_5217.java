// Stand-in for Minecraft's world properties (intermediary class_5217): spawn point, time and weather.
package net.minecraft;

public interface class_5217 {
    class_2338 method_56126();

    long method_188();

    long method_217();

    boolean method_156();
}
