/*
 * Slider for the far-detail setting: its position from 0 to 1 maps linearly onto levels 4 to 48,
 * and its label shows the distance EarthConfig.distanceKm gives for that level. Value changes are
 * saved as they happen, except while the mouse holds the slider, where only the release saves.
 */
package io.lordalix.minecraft.cubic.play.client;

import io.lordalix.minecraft.cubic.play.EarthConfig;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_357;
import net.minecraft.class_7919;

/**
 * The far-detail slider, labelled with the distance it reaches in kilometres.
 */
final class FarDistanceSlider extends class_357 {

    /**
     * Level range of the slider. The starting position is (FAR_DETAIL - 4) / 44, so a stored 26
     * starts it at 0.5.
     */
    private static final int MIN = 4;
    private static final int MAX = 48;

    private boolean held;

    FarDistanceSlider(int x, int y, int width, int height) {
        super(x, y, width, height, class_2561.method_43473(),
                (EarthConfig.FAR_DETAIL.get() - MIN) / (double) (MAX - MIN));
        method_47400(class_7919.method_47407(
                class_2561.method_43471("lordalix.pause.distance.tooltip")));
        method_25346();
    }

    private int detail() {
        // Rounds to the nearest level: a position of 0.5 gives 4 + round(22) = 26.
        return MIN + (int) Math.round(field_22753 * (MAX - MIN));
    }

    @Override
    protected void method_25346() {
        int detail = detail();
        int km = EarthConfig.distanceKm(detail);
        // Above 24 the label switches to the extreme wording.
        String key = detail > 24
                ? "lordalix.pause.distance.extreme"
                : "lordalix.pause.distance";
        // (0.621371 = miles per kilometre.)
        class_2561[] options = {
                class_2561.method_43469(key, km, Math.round(km * 0.621371)),
                class_2561.method_43469(key + ".km", km),
                class_2561.method_43469(key + ".short", km)
        };
        // Take the first, longest label that fits; the shortest if none does.
        class_2561 message = options[options.length - 1];
        var font = class_310.method_1551().field_1772;
        for (class_2561 candidate : options) {
            message = candidate;
            // Leaves 8 px of padding inside the slider's width.
            if (font.method_27525(message) <= method_25368() - 8) {
                break;
            }
        }
        method_25355(message);
    }

    @Override
    public void method_25348(double mouseX, double mouseY) {
        // Set before the superclass handles the press, so value changes during the drag are not
        // saved.
        held = true;
        super.method_25348(mouseX, mouseY);
    }

    @Override
    public void method_25357(double mouseX, double mouseY) {
        held = false;
        super.method_25357(mouseX, mouseY);
        EarthConfig.setDetail(detail());
    }

    /**
     * Each value change saves immediately, unless a drag is under way; the release handler saves
     * once instead.
     */
    @Override
    protected void method_25344() {
        if (!held) {
            EarthConfig.setDetail(detail());
        }
    }

}
