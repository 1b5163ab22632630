// Stand-in for Minecraft's integer block property (intermediary class_2758): the values min..max.
package net.minecraft;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

public class class_2758 extends class_2769<Integer> {
    private final List<Integer> values = new ArrayList<>();

    /**
     * Unlike Minecraft, which throws for a min below zero or a max not above min, this checks
     * nothing.
     */
    private class_2758(String name, int min, int max) {
        super(name, Integer.class);
        for (int i = min; i <= max; i++) values.add(i);
    }

    public static class_2758 method_11867(String name, int min, int max) {
        return new class_2758(name, min, max);
    }

    @Override
    public Collection<Integer> method_11898() {
        return values;
    }

    @Override
    public String method_11901(Integer value) {
        return value.toString();
    }

    @Override
    public Optional<Integer> method_11900(String text) {
        try {
            Integer v = Integer.valueOf(text);
            return values.contains(v) ? Optional.of(v) : Optional.empty();
        } catch (NumberFormatException e) {
            return Optional.empty();
        }
    }
}
