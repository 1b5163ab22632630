// Stand-in for Minecraft's true/false block property (intermediary class_2746): values true and false.
package net.minecraft;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

public class class_2746 extends class_2769<Boolean> {
    private class_2746(String name) {
        super(name, Boolean.class);
    }

    public static class_2746 method_11825(String name) {
        return new class_2746(name);
    }

    @Override
    public Collection<Boolean> method_11898() {
        return List.of(true, false);
    }

    @Override
    public String method_11901(Boolean value) {
        return value.toString();
    }

    @Override
    public Optional<Boolean> method_11900(String text) {
        return "true".equals(text) ? Optional.of(true) : "false".equals(text) ? Optional.of(false) : Optional.empty();
    }
}
