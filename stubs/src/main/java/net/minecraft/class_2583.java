// Stand-in for Minecraft's text style (intermediary class_2583): an immutable colour, bold, italic and click/hover record.
package net.minecraft;

public class class_2583 {
    public static final class_2583 field_24360 = new class_2583(null, null, null, null, null);

    private final class_124 color;
    private final Boolean bold;
    private final Boolean italic;
    private final class_2558 click;
    private final class_2568 hover;

    private class_2583(class_124 color, Boolean bold, Boolean italic, class_2558 click, class_2568 hover) {
        this.color = color;
        this.bold = bold;
        this.italic = italic;
        this.click = click;
        this.hover = hover;
    }

    public class_124 color() {
        return color;
    }

    public class_2558 method_10970() {
        return click;
    }

    public class_2583 method_10977(class_124 format) {
        if (format == null || format.method_543()) return new class_2583(format, bold, italic, click, hover);
        return switch (format) {
            case field_1067 -> method_10982(true);
            case field_1056 -> method_10978(true);
            case field_1070 -> field_24360;
            default -> this;
        };
    }

    /** Underlined: not kept by the stand-in's style (client addition). */
    public class_2583 method_30938(Boolean underline) {
        return this;
    }

    public class_2583 method_10982(Boolean bold) {
        return new class_2583(color, bold, italic, click, hover);
    }

    public class_2583 method_10978(Boolean italic) {
        return new class_2583(color, bold, italic, click, hover);
    }

    public class_2583 method_10958(class_2558 click) {
        return new class_2583(color, bold, italic, click, hover);
    }

    public class_2583 method_10949(class_2568 hover) {
        return new class_2583(color, bold, italic, click, hover);
    }

    @Override
    public String toString() {
        return "Style{color=" + color + ", bold=" + bold + ", italic=" + italic + ", click=" + click + ", hover="
                + hover + "}";
    }
}
