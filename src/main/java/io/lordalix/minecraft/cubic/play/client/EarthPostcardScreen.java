/*
 * Takes a captioned screenshot of the current view. A key press sends the `earth postcard`
 * command, and `received` turns the postcard payload into this screen: the caption text is built
 * from the payload's coordinates and the player's yaw. The screen then hides the HUD and draws
 * only the caption strip over the world. On the fourth frame it captures the framebuffer once,
 * closes itself and puts the HUD setting back. The PNG is then written in the background, and the
 * result is reported in chat.
 */
package io.lordalix.minecraft.cubic.play.client;

/**
 * The postcard screen. With the HUD hidden it draws a caption strip - where the player
 * is, and the {@code /earth code} that puts them back there - and after a few frames
 * takes a screenshot of it and saves it.
 */
public final class EarthPostcardScreen extends net.minecraft.class_437 {

    public static final net.minecraft.class_304 KEY = new net.minecraft.class_304(
            "key.lordalix.postcard",
            net.minecraft.class_3675.class_307.field_1668,
            297,
            "key.categories.lordalix"
    );

    /**
     * Number of rendered frames to wait before capturing, so the hidden HUD and the caption are
     * already on screen.
     */
    private static final int FRAMES = 4;

    private final String place;
    private final String detail;
    private final String code;
    /**
     * The HUD-hidden setting as it was before this screen opened, restored on removal rather than
     * simply cleared.
     */
    private final boolean hidGui;

    private int frames;
    /**
     * Guards against a second capture if another frame renders before the screen has closed.
     */
    private boolean taken;

    private EarthPostcardScreen(final String place, final String detail, final String code) {
        super(net.minecraft.class_2561.method_43471("key.lordalix.postcard"));
        this.place = place;
        this.detail = detail;
        this.code = code;

        final net.minecraft.class_310 client = net.minecraft.class_310.method_1551();
        this.hidGui = client.field_1690.field_1842;
        client.field_1690.field_1842 = true;
    }

    public static void clientTick() {
        final net.minecraft.class_310 client = net.minecraft.class_310.method_1551();
        // Drains every queued press, but sends the command only in a world with no screen open.
        while (KEY.method_1436()) {
            if (client.field_1724 != null && client.field_1755 == null) {
                client.field_1724.field_3944.method_45730("earth postcard");
            }
        }
    }

    public static void received(final io.lordalix.minecraft.cubic.play.EarthPostcard.Payload payload) {
        final net.minecraft.class_310 client = net.minecraft.class_310.method_1551();
        client.execute(() -> {
            // Ignored when a screen is already open, so a postcard never replaces another screen.
            if (client.field_1724 == null || client.field_1755 != null) {
                return;
            }

            final double lat = payload.latitude();
            final double lon = payload.longitude();
            final String code = io.lordalix.minecraft.cubic.play.EarthPostcard
                    .code(lat, lon, io.lordalix.minecraft.cubic.play.EarthPostcard
                            .bearing(client.field_1724.method_36454()));
            // Example: latitude -33.8688 prints as "33.8688° S"; with Locale.ROOT, 1234 metres
            // prints as "1,234 m". The %d conversion needs meters() to be an integral type.
            final String detail = java.lang.String.format(java.util.Locale.ROOT,
                    "%.4f\u00b0 %s, %.4f\u00b0 %s  \u00b7  %,d m  \u00b7  /earth code %s",
                    Math.abs(lat), lat < 0 ? "S" : "N", Math.abs(lon), lon < 0 ? "W" : "E",
                    payload.meters(), code);

            client.method_1507(new EarthPostcardScreen(placeName(lat, lon), detail, code));
        });
    }

    /** The nearby famous place wins how the spot is named; else a town; else the country. */
    static String placeName(final double lat, final double lon) {
        final java.util.Optional<io.lordalix.minecraft.cubic.play.EarthPlaces.Place> landmark =
                io.lordalix.minecraft.cubic.play.EarthPlaces.near(lat, lon);
        if (landmark.isPresent()) {
            return landmark.get().label();
        }

        // Only runs when no landmark matched; 40.0 is the search limit handed to the town lookup.
        final io.lordalix.minecraft.cubic.play.EarthTowns.Town town =
                io.lordalix.minecraft.cubic.play.EarthTowns.nearest(lat, lon, 40.0D);
        if (town != null) {
            // Flat approximation: the latitude difference, plus the longitude difference scaled by
            // cos(lat), in degrees, times 111.2 km per degree. A town 0.05° due north gives 5.56,
            // shown as "6 km from" the town; anything under 3 gives the bare town label.
            final double distance = Math.hypot(town.latitude() - lat,
                    (town.longitude() - lon) * Math.cos(Math.toRadians(lat))) * 111.2D;
            return distance < 3.0D
                    ? town.label()
                    : java.lang.String.format(java.util.Locale.ROOT,
                            "%d km from %s", java.lang.Math.round(distance), town.label());
        }

        final io.lordalix.minecraft.cubic.play.EarthCountries.Country country =
                io.lordalix.minecraft.cubic.play.EarthCountries.at(lat, lon);
        // An empty name makes the caption drop to a single line.
        return country == null ? "" : country.name();
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    public boolean method_25422() {
        return false;
    }

    /**
     * Overridden to draw nothing, so no screen background covers the world in the screenshot.
     */
    @Override
    public void method_25420(final net.minecraft.class_332 g, final int mouseX, final int mouseY,
                             final float partialTick) {
    }

    @Override
    public void method_25394(final net.minecraft.class_332 g, final int mouseX, final int mouseY,
                             final float partialTick) {
        // Nothing but the caption strip; the HUD is hidden.
        final int lines = this.place.isEmpty() ? 1 : 2;
        final int height = 12 * lines + 12;
        g.method_25296(0, this.field_22790 - height - 16, this.field_22789,
                this.field_22790 - height, 0, 0x90000000);
        g.method_25294(0, this.field_22790 - height, this.field_22789, this.field_22790, 0x90000000);
        int y = this.field_22790 - height + 4;
        if (!this.place.isEmpty()) {
            g.method_25303(this.field_22793, this.place, 10, y, 0xFFFFFF);
            y += 12;
        }

        g.method_25303(this.field_22793, this.detail, 10, y, 0xB8E2FF);

        final String mark = "Earth Platform";
        // Right-aligned by subtracting the text width from the screen width minus a 10-pixel
        // margin.
        g.method_25303(this.field_22793, mark, this.field_22789 - 10
                - this.field_22793.method_1727(mark), this.field_22790 - 16, 0xFFFFFF);
        g.method_51452();

        this.frames++;
        // The capture happens inside render, after the caption has been drawn for this frame.
        // Closing the screen right after triggers the HUD restore in method_25432.
        if (this.frames >= FRAMES && !this.taken) {
            this.taken = true;
            this.save(net.minecraft.class_318.method_1663(
                    this.field_22787.method_1522()));
            this.field_22787.method_1507(null);
        }
    }

    @Override
    public void method_25432() {
        this.field_22787.field_1690.field_1842 = this.hidGui;
    }

    // The PNG is written off the client thread; the chat line goes back onto it.
    private void save(final net.minecraft.class_1011 image) {
        final java.io.File folder = new java.io.File(this.field_22787.field_1697, "screenshots");
        final java.io.File file = new java.io.File(folder, "earth-postcard-"
                + java.time.LocalDateTime.now().format(java.time.format.DateTimeFormatter
                        .ofPattern("yyyy-MM-dd_HH.mm.ss")) + ".png");
        // Copied into a local so the background task and the chat components use it directly.
        final String code = this.code;

        net.minecraft.class_156.method_27958().execute(() -> {
            net.minecraft.class_2561 message;
            // Try-with-resources closes the image whether the write succeeds or throws.
            try (image) {
                folder.mkdirs();
                image.method_4325(file);

                // The file name is underlined and carries a click event with its absolute path.
                // The code is coloured and carries a click event with the code plus a hover hint.
                message = net.minecraft.class_2561.method_43469("lordalix.postcard.saved",
                        net.minecraft.class_2561.method_43470(file.getName())
                                .method_27694(style -> style.method_30938(true)
                                        .method_10958(new net.minecraft.class_2558(
                                                net.minecraft.class_2558.class_2559.field_11746,
                                                file.getAbsolutePath()))),
                        net.minecraft.class_2561.method_43470(code)
                                .method_27694(style -> style.method_10977(net.minecraft.class_124.field_1075)
                                        .method_10958(new net.minecraft.class_2558(
                                                net.minecraft.class_2558.class_2559.field_21462, code))
                                        .method_10949(new net.minecraft.class_2568(
                                                net.minecraft.class_2568.class_5247.field_24342,
                                                net.minecraft.class_2561.method_43471(
                                                        "lordalix.postcard.copy")))));
            } catch (final Exception exception) {
                io.lordalix.minecraft.LordaLixMod.LOGGER.warn(
                        "Postcard could not be saved: {}", exception.toString());
                // Failures are logged and reported in chat with the exception message in place of
                // the saved line.
                message = net.minecraft.class_2561.method_43469("lordalix.postcard.failed",
                        exception.getMessage())
                        .method_27692(net.minecraft.class_124.field_1061);
            }

            final net.minecraft.class_2561 line = message;
            // Chat is touched only on the client thread, so the finished line is handed back
            // through execute.
            this.field_22787.execute(() -> this.field_22787.field_1705
                    .method_1743().method_1812(line));
        });
    }
}
