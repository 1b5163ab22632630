// Stand-in for Minecraft's CyclingButtonWidget (intermediary class_5676): cycles through its values on each press and tells its callback; drawing does nothing.
package net.minecraft;

import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

public class class_5676<T> extends class_339 {
    private final class_2561 optionText;
    private final List<T> values;
    private final Function<T, class_2561> valueToText;
    private final class_5679<T> tooltipFactory;
    private final class_5680<T> callback;
    private int index;
    private T value;

    private class_5676(int x, int y, int width, int height, class_2561 optionText, List<T> values, T value,
            Function<T, class_2561> valueToText, class_5679<T> tooltipFactory, class_5680<T> callback) {
        super(x, y, width, height, optionText);
        this.optionText = optionText;
        this.values = values;
        this.valueToText = valueToText;
        this.tooltipFactory = tooltipFactory;
        this.callback = callback;
        this.index = Math.max(0, values.indexOf(value));
        this.value = value;
        refresh();
    }

    public static <T> class_5677<T> method_32606(Function<T, class_2561> valueToText) {
        return new class_5677<>(valueToText);
    }

    public static class_5677<Boolean> method_32613(boolean initial) {
        return new class_5677<Boolean>(value -> class_2561.method_43471(value ? "options.on" : "options.off"))
                .method_32624(new Boolean[] {Boolean.TRUE, Boolean.FALSE}).method_32619(initial);
    }

    public T method_32603() {
        return value;
    }

    private void refresh() {
        method_25355(optionText.method_27661().method_27693(": ").method_10852(valueToText.apply(value)));
        if (tooltipFactory != null) {
            method_47400(tooltipFactory.apply(value));
        }
    }

    /**
     * Always steps one value forward; vanilla steps back while Shift is held and also cycles on
     * mouse scroll, which this stub does not.
     */
    @Override
    public void method_25348(double mouseX, double mouseY) {
        index = (index + 1) % values.size();
        value = values.get(index);
        refresh();
        if (callback != null) {
            callback.onValueChange(this, value);
        }
    }

    /** The tooltip of a value. */
    @FunctionalInterface
    public interface class_5679<T> {
        class_7919 apply(T value);
    }

    /** Called with each new value. */
    @FunctionalInterface
    public interface class_5680<T> {
        void onValueChange(class_5676<T> button, T value);
    }

    /** Builds a cycling button: values, the first value, a tooltip and the box. */
    public static class class_5677<T> {
        private final Function<T, class_2561> valueToText;
        private List<T> values = List.of();
        private T initial;
        private class_5679<T> tooltipFactory;

        public class_5677(Function<T, class_2561> valueToText) {
            this.valueToText = valueToText;
        }

        @SafeVarargs
        public final class_5677<T> method_32624(T... values) {
            this.values = Arrays.asList(values);
            return this;
        }

        public class_5677<T> method_32619(T value) {
            this.initial = value;
            return this;
        }

        public class_5677<T> method_32618(class_5679<T> tooltipFactory) {
            this.tooltipFactory = tooltipFactory;
            return this;
        }

        public class_5676<T> method_35723(int x, int y, int width, int height, class_2561 optionText) {
            return method_32617(x, y, width, height, optionText, (button, value) -> { });
        }

        public class_5676<T> method_32617(int x, int y, int width, int height, class_2561 optionText,
                class_5680<T> callback) {
            T value = initial != null ? initial : values.get(0);
            return new class_5676<>(x, y, width, height, optionText, values, value, valueToText, tooltipFactory,
                    callback);
        }
    }
}
