package io.lordalix.minecraft.cubic.play.client;

import io.lordalix.minecraft.cubic.play.EarthStatus;
import io.lordalix.minecraft.cubic.play.EarthStretch;
import io.lordalix.minecraft.cubic.play.EarthWorlds;

import javax.annotation.Nullable;

/**
 * Client-side hooks for Earth play: the preset editor, the server's download status,
 * the create-world default, the pause menu controls and the download line on the HUD.
 */
public final class EarthPlayClient {

    private EarthPlayClient() {
    }

    /** The Earth preset's editor: the setup screen. */
    public static net.minecraft.class_437 presetEditor(final net.minecraft.class_437 parent) {
        return new EarthSetupScreen(parent);
    }

    /**
     * The latest status from the server, and when it came.
     */
    private static volatile EarthStatus.Payload status;
    /**
     * Taken from the same clock hud() compares against. Both fields are volatile because status()
     * stores them before handing off to the client executor.
     */
    private static volatile long statusAt;

    /** Receives a status from the server; while arriving, it shows or updates the arrival screen. */
    public static void status(final EarthStatus.Payload payload) {
        status = payload;
        statusAt = net.minecraft.class_156.method_658();

        final net.minecraft.class_310 client = net.minecraft.class_310.method_1551();
        client.execute(() -> {
            // Phase 1 means arriving. Any other phase closes the arrival screen, but only if it is
            // the one shown.
            if (payload.phase() == 1) {
                if (client.field_1755 instanceof EarthArrivalScreen screen) {
                    screen.update(payload);
                } else if (client.field_1724 != null) {
                    client.method_1507(new EarthArrivalScreen(payload));
                }

                return;
            }

            if (client.field_1755 instanceof EarthArrivalScreen) {
                client.method_1507(null);
            }
        });
    }

    /**
     * Forgets the status, so the previous server's download line does not carry over
     * into the next connection.
     */
    public static void loggedOut() {
        status = null;
    }

    /**
     * Weak, so a closed wizard is not held on to. The identity check applies the default once per
     * wizard instance.
     */
    private static java.lang.ref.WeakReference<net.minecraft.class_525> preselected =
            new java.lang.ref.WeakReference<>(null);

    /** So as not to fight the player forever - exactly one default per opened wizard. */
    public static void createWorld(final net.minecraft.class_437 opened) {
        if (!(opened instanceof net.minecraft.class_525 wizard) || preselected.get() == wizard
                || !io.lordalix.minecraft.cubic.play.EarthConfig.PRESELECT_EARTH.get()) {
            return;
        }

        preselected = new java.lang.ref.WeakReference<>(wizard);

        final net.minecraft.class_8100 state = wizard.method_48657();
        final net.minecraft.class_6880<net.minecraft.class_7145> dimensions =
                state.method_48730().comp_1238();
        // If the player has already moved off the default preset, their choice is left alone.
        if (dimensions == null || !dimensions.method_40225(net.minecraft.class_5317.field_25050)
                || !state.method_48725().isEmpty()) {
            return;
        }

        // The default preset is still selected: switch it to Earth.
        for (final net.minecraft.class_8100.class_8101 candidate : state.method_48732()) {
            // The first Earth candidate is taken. With none, the preset is left as it is.
            if (candidate.comp_1238() != null
                    && candidate.comp_1238().method_40225(EarthWorlds.PRESET)) {
                state.method_48705(candidate);
                break;
            }
        }
    }

    /** Splits the Mods button in the pause menu to fit the terrain sharpness and distance controls. */
    public static void pauseMenu(final net.minecraft.class_437 screen,
                                 final java.util.List<? extends net.minecraft.class_364> listeners,
                                 final java.util.function.Consumer<net.minecraft.class_339> add) {
        // Only the pause screen, and only inside a cube world.
        if (!(screen instanceof net.minecraft.class_433)
                || io.lordalix.minecraft.cubic.client.ClientCubeWorld.current() == null) {
            return;
        }

        for (final net.minecraft.class_364 listener : listeners) {
            if (!(listener instanceof net.minecraft.class_4185 mods)) {
                continue;
            }

            if (!(mods.method_25369().method_10851() instanceof net.minecraft.class_2588 text)) {
                continue;
            }

            // The Mods button is recognised by either of two translation keys.
            if (!text.method_11022().equals("fml.menu.mods")
                    && !text.method_11022().equals("modmenu.title")) {
                continue;
            }

            // Mods keeps the left half of its row; the sharpness button takes the right half.
            final int full = mods.method_25368();
            // The row keeps a 4 px gap. A full width of 204 gives two buttons of 100, the second
            // at x + 104.
            final int width = (full - 4) / 2;
            mods.method_25358(width);

            final io.lordalix.minecraft.cubic.play.EarthConfig.Sharpness sharpness =
                    io.lordalix.minecraft.cubic.play.EarthConfig.FAR_SHARPNESS.get();

            final net.minecraft.class_339 shape = net.minecraft.class_5676
                    .method_32606((io.lordalix.minecraft.cubic.play.EarthConfig.Sharpness value) ->
                            value.getTranslatedName())
                    .method_32624(io.lordalix.minecraft.cubic.play.EarthConfig.Sharpness.values())
                    .method_32619(sharpness)
                    .method_32618(value -> net.minecraft.class_7919.method_47407(
                            net.minecraft.class_2561.method_43471("lordalix.pause.sharpness.tooltip")))
                    .method_32617(mods.method_46426() + full - width,
                            mods.method_46427(), width, mods.method_25364(),
                            net.minecraft.class_2561.method_43471("lordalix.pause.sharpness"),
                            (button, value) -> io.lordalix.minecraft.cubic.play.EarthConfig.setSharpness(value));
            add.accept(shape);

            // Everything below Mods moves down a row to make room for the distance slider.
            final int row = mods.method_25364() + 4;
            // The Mods button itself is not below its own row, so it stays put.
            for (final net.minecraft.class_364 other : listeners) {
                if (other instanceof net.minecraft.class_339 widget
                        && widget.method_46427() > mods.method_46427()) {
                    widget.method_46419(widget.method_46427() + row);
                }
            }

            add.accept(new FarDistanceSlider(
                    mods.method_46426(), mods.method_46427() + row, full, mods.method_25364()));
            // Only the first matching button is split.
            return;
        }
    }

    /**
     * A line on how stretched the map is at this latitude.
     *
     * @return {@code null} without a known scale inside a cube world
     */
    @Nullable
    static net.minecraft.class_2561 stretch(final double metresPerBlock, final double latitude) {
        if (metresPerBlock > 0.0D) {
            final double ratio = EarthStretch.at(metresPerBlock, latitude);
            if (EarthStretch.close(ratio)) {
                // Close enough to true scale to say so.
                return net.minecraft.class_2561.method_43471("lordalix.stretch.true");
            }

            return net.minecraft.class_2561.method_43469("lordalix.stretch.there",
                    EarthStretch.text(ratio));
        }

        // Inside a cube world with no known scale there is nothing to say.
        if (io.lordalix.minecraft.cubic.client.ClientCubeWorld.current() != null) {
            return null;
        }

        // Outside a cube world the line compares the stretch at this latitude for 0 and for far.
        final int far = EarthStretch.farLatitude(latitude);

        return net.minecraft.class_2561.method_43469("lordalix.stretch.home",
                EarthStretch.text(EarthStretch.from(latitude, 0.0)),
                EarthStretch.text(EarthStretch.from(latitude, far)),
                far);
    }

    public static void hud(final net.minecraft.class_332 g) {
        final net.minecraft.class_310 client = net.minecraft.class_310.method_1551();
        final EarthStatus.Payload current = status;
        // Only while running, with the HUD shown ...
        if (current == null || current.phase() != 0
                || client.field_1690.field_1842
                // ... and unless the config silences this line.
                || !io.lordalix.minecraft.cubic.play.EarthConfig.SHOW_DOWNLOADS.get()) {
            return;
        }

        // A status older than twelve seconds is stale.
        if (net.minecraft.class_156.method_658() - statusAt > 12_000L) {
            return;
        }

        final net.minecraft.class_332 gui = g;
        final net.minecraft.class_327 font = client.field_1772;

        // Unreachable: a centred warning with a hint underneath.
        if (current.problem() == 1) {
            final net.minecraft.class_2561 title =
                    net.minecraft.class_2561.method_43471("lordalix.status.unreachable");
            final net.minecraft.class_2561 hint =
                    net.minecraft.class_2561.method_43471("lordalix.status.unreachable.hint");
            // 6 px of padding each side of the wider of the two lines; the box runs from y 4 to
            // 30.
            final int width = Math.max(font.method_27525(title), font.method_27525(hint)) + 12;
            final int x = (gui.method_51421() - width) / 2;

            gui.method_25294(x, 4, x + width, 30, 0xA0000000);
            gui.method_27534(font, title, gui.method_51421() / 2, 8, 0xFFFFCC55);
            gui.method_27534(font, hint, gui.method_51421() / 2, 19, 0xFFCCCCCC);
            return;
        }

        if (current.downloading() <= 0 && current.recent() <= 0) {
            return;
        }

        final net.minecraft.class_2561 text = net.minecraft.class_2561.method_43469(
                "lordalix.status.downloading",
                ".".repeat((int) (net.minecraft.class_156.method_658() / 400L % 4L)));

        // Top-left, hidden while the debug overlay is shown.
        if (!client.method_53526().method_53536()) {
            gui.method_27535(font, text, 6, 6, 0xFFBBBBBB);
        }
    }
}
