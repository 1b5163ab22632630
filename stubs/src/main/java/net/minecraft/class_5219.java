// Stand-in for Minecraft's save properties (intermediary class_5219): the main world's properties, game rules and generator options.
package net.minecraft;

public class class_5219 {
    private final class_5268 main;
    private final class_1928 rules = new class_1928();
    private final class_5285 options;

    public class_5219(class_5268 main, class_5285 options) {
        this.main = main;
        this.options = options;
    }

    public class_5268 method_27859() {
        return main;
    }

    public class_1928 method_146() {
        return rules;
    }

    public class_5285 method_28057() {
        return options;
    }
}
