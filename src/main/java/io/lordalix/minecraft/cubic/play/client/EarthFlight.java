package io.lordalix.minecraft.cubic.play.client;

import javax.annotation.Nullable;

/**
 * A flight: {@code /earth goto} hides the HUD, rises into an aerial view above the
 * starting place, shows the globe until the destination has landed and then descends.
 * The ascent and the descent use mirrored curves, so leaving a place reads as the
 * mirror image of arriving at one.
 */
public final class EarthFlight {

    /** The key that opens the map. */
    public static final net.minecraft.class_304 KEY = new net.minecraft.class_304(
            "key.lordalix.map",
            net.minecraft.class_3675.class_307.field_1668,
            78,
            "key.categories.lordalix"
    );

    /** Camera height above the starting eye at the top of the rise. */
    static final double HEIGHT = 4_500.0;

    /** The globe zoom a flight begins at and settles to. */
    static final double NEAR_ZOOM = 9.0;

    /** Phase lengths, in milliseconds of the pacing clock. */
    private static final long RISE = 1_700L;
    /**
     * The globe fades in over the last FADE of the rise, so it starts at start + 1700 - 450 =
     * start + 1250.
     */
    private static final long FADE = 450L;
    private static final long GLOBE = 3_600L;
    private static final long LANDED = 800L;
    private static final long DESCEND = 1_900L;
    /**
     * Descent starts anyway this long after the start if the destination never lands.
     */
    private static final long PATIENCE = 90_000L;

    // Divides the clock: values above 1 slow the whole flight down.
    private static final double PACE = Math.max(0.1, Double.parseDouble(
            System.getProperty("lordalix.map.pace", "1")));

    // Camera height from which the view counts as detached from the player.
    private static final double DETACH = 2.0;

    /**
     * The one flight in progress, or null; starting a new flight ends the old one first.
     */
    @Nullable
    private static EarthFlight current;

    private final double fromLat;
    private final double fromLon;
    private final double toLat;
    private final double toLon;
    private final double farZoom;

    /**
     * Read once at construction, in pacing-clock units; every phase time is measured against it.
     */
    private final long start = clock();
    private final float startYaw;
    private final float startPitch;
    private final boolean hidGui;

    /**
     * -1 until the first landed notice. After that it is never set again, so a repeated notice
     * cannot push the descent later.
     */
    private long landedAt = -1L;
    /**
     * -1 until the descent is scheduled. It is set only while still negative, so the first of
     * skip, landing or patience decides it.
     */
    private long descendAt = -1L;
    /**
     * The eye position on the first rise frame, or null before that frame.
     */
    @Nullable
    private net.minecraft.class_243 origin;

    private EarthFlight(final net.minecraft.class_746 player,
                        final double fromLat, final double fromLon, final double toLat, final double toLon) {
        this.fromLat = fromLat;
        this.fromLon = fromLon;
        this.toLat = toLat;
        this.toLon = toLon;

        // Fixed for the whole flight, since the route does not change.
        this.farZoom = FlightPath.farZoom(fromLat, fromLon, toLat, toLon, NEAR_ZOOM);

        this.startYaw = player.method_36454();
        this.startPitch = player.method_36455();

        final net.minecraft.class_310 client = net.minecraft.class_310.method_1551();
        // True only if the HUD was shown and this flight hid it; closed() restores the HUD only in
        // that case.
        this.hidGui = !client.field_1690.field_1842;
        client.field_1690.field_1842 = true;
    }

    /** Passes the other players' positions on to the globe screen. */
    public static void others(final io.lordalix.minecraft.cubic.play.EarthMap.Players payload) {
        // Hands the positions to the client executor, so the globe screen is only touched there.
        net.minecraft.class_310.method_1551().execute(() ->
                EarthGlobeScreen.others(payload.players()));
    }

    public static void received(final io.lordalix.minecraft.cubic.play.EarthMap.Payload payload) {
        final net.minecraft.class_310 client = net.minecraft.class_310.method_1551();
        client.execute(() -> {
            switch (payload.kind()) {
                case 0 -> {
                    // Only over a loaded world with no flight and no other screen in the way.
                    if (EarthFlight.current != null
                            || client.field_1724 == null
                            || client.field_1755 != null) {
                        return;
                    }
                    client.method_1507(EarthGlobeScreen.travel(
                            payload.latitude(), payload.longitude()));
                }
                case 1 -> {
                    // Only the first landed notice counts.
                    if (EarthFlight.current != null && EarthFlight.current.landedAt < 0L) {
                        EarthFlight.current.landedAt = EarthFlight.clock();
                    }
                }
                case 2 -> {
                    if (EarthFlight.current != null) {
                        EarthFlight.current.skip();
                    }
                }
                // These kinds share the same guard as kind 0: no flight, a loaded player and no
                // open screen.
                case 3, 4, 5 -> {
                    if (EarthFlight.current != null
                            || client.field_1724 == null
                            || client.field_1755 != null) {
                        return;
                    }
                    // A point picked on the globe becomes the matching command.
                    final java.lang.String label = switch (payload.kind()) {
                        case 3 -> "spawn";
                        case 4 -> "start";
                        default -> "guess";
                    };
                    final java.lang.String command = switch (payload.kind()) {
                        case 3 ->
                                "earth spawn set to %.6f %.6f";
                        case 4 ->
                                "earth start %.6f %.6f";
                        default -> "earth guess %.6f %.6f";
                    };
                    client.method_1507(EarthGlobeScreen.pick(
                            "lordalix.map." + label,
                            payload.latitude(), payload.longitude(),
                            (lat, lon) -> client.field_1724.field_3944.method_45730(
                                    java.lang.String.format(java.util.Locale.ROOT,
                                            command, lat, lon))));
                }
                case 6 -> {
                    if (EarthFlight.current != null
                            || client.field_1724 == null
                            || client.field_1755 != null) {
                        return;
                    }
                    client.method_1507(EarthGlobeScreen.look(
                            payload.latitude(), payload.longitude()));
                }
                // Kind 7 passes true, kind 8 false.
                case 7, 8 ->
                        io.lordalix.minecraft.cubic.play.client.EarthCompassHud.round(
                                payload.kind() == 7);
                // Unknown kinds are ignored.
                default -> {
                }
            }
        });
    }

    /** Sends the goto command and starts a flight to the destination, ending any flight in progress. */
    static void start(final double fromLat, final double fromLon, final double toLat, final double toLon) {
        final net.minecraft.class_310 client = net.minecraft.class_310.method_1551();
        final net.minecraft.class_746 player = client.field_1724;
        if (player == null) {
            return;
        }
        player.field_3944.method_45730(java.lang.String.format(java.util.Locale.ROOT,
                "earth goto %.6f %.6f", toLat, toLon));
        // The old flight must end before the new one is built. Otherwise the new constructor would
        // read the HUD as already hidden, and neither flight would give it back.
        if (current != null) {
            current.end();
        }
        current = new EarthFlight(player, fromLat, fromLon, toLat, toLon);
        client.method_1507(EarthGlobeScreen.flight(current));
    }

    /** Starts the descent now, or as soon as the rise is over. */
    void skip() {
        final long now = clock();
        if (descendAt < 0L) {
            // The descent never begins before the rise is over. A skip 500 ms in gives start +
            // 1700; later calls change nothing.
            descendAt = Math.max(now, start + RISE);
        }
    }

    /** Ends the flight and closes its globe screen. */
    void end() {
        this.closed();

        // Only the screen that still shows this flight.
        final net.minecraft.class_310 client = net.minecraft.class_310.method_1551();
        // A newer flight or another screen may be showing by now, and that one is left open.
        if (client.field_1755 instanceof EarthGlobeScreen screen && screen.flying() == this) {
            client.method_1507(null);
        }
    }

    /**
     * Clears the current flight and gives the HUD back.
     */
    void closed() {
        // A stale flight must neither clear the newer current flight nor restore the HUD under it.
        if (current != this) {
            // Already replaced by a newer flight.
            return;
        }
        current = null;
        if (hidGui) {
            net.minecraft.class_310.method_1551().field_1690.field_1842 = false;
        }
    }

    void tick() {
        final long now = clock();

        if (descendAt < 0L) {
            // Descend once the destination has landed and the globe has been shown,
            // or when patience runs out.
            final boolean shown = (now - globeStart()) >= GLOBE;
            // All three must hold. For example, landing at start + 2000 ends the globe at start +
            // 1250 + 3600 = start + 4850, and the descent begins then.
            if (landedAt >= 0L && shown && (now - landedAt) >= LANDED) {
                descendAt = now;
            } else if ((now - start) > PATIENCE) {
                descendAt = now;
            }
        }

        // The flight ends DESCEND after the descent began, whatever started it.
        if (descendAt >= 0L && (now - descendAt) >= DESCEND) {
            end();
        }
    }

    /** The pacing clock: milliseconds divided by the pace. */
    private static long clock() {
        // With a pace of 2 every phase takes twice as long, e.g. the 1700 ms rise lasts 3400 real
        // ms.
        return (long) (net.minecraft.class_156.method_658() / PACE);
    }

    private long globeStart() {
        return start + RISE - FADE;
    }

    /**
     * The globe overlay's opacity: it fades in as the rise ends and fades out as the
     * descent begins.
     */
    float globeAlpha() {
        final long now = clock();
        // Fades out over FADE from descendAt. Otherwise it fades in from globeStart, and the clamp
        // gives 0 before that and 1 after.
        if (descending(now)) {
            return (float) (1.0D - net.minecraft.class_3532.method_15350(
                    (now - descendAt) / (double) FADE, 0.0D, 1.0D));
        }
        return (float) net.minecraft.class_3532.method_15350(
                (now - globeStart()) / (double) FADE, 0.0D, 1.0D);
    }

    private boolean descending(final long now) {
        return descendAt >= 0L && now >= descendAt;
    }

    /** Whether the globe has had its time but the destination has not landed yet. */
    boolean waiting() {
        // True once the globe has had GLOBE and neither a landing nor a descent has come.
        return landedAt < 0L && descendAt < 0L && (clock() - globeStart()) >= GLOBE;
    }

    double fromLatitude() {
        return fromLat;
    }

    double fromLongitude() {
        return fromLon;
    }

    double toLatitude() {
        return toLat;
    }

    double toLongitude() {
        return toLon;
    }

    /**
     * The globe's framing at the present moment: zoom out, hold, zoom back in, while
     * the centre pans along the route.
     *
     * @return {@code [latitude, longitude, zoom]}
     */
    double[] view() {
        // Time on the globe's own clock; it is negative while the rise is still below globeStart.
        final double t = clock() - globeStart();

        // Zoom out over 0-1400 ms, hold until 2000 ms, zoom back in until GLOBE at 3600 ms.
        final double zoomOut = 1_400D;
        final double zoomIn = 2_000D;

        double zoom;
        if (t < zoomOut) {
            zoom = net.minecraft.class_3532.method_16436(
                    FlightPath.smooth(t / zoomOut), NEAR_ZOOM, farZoom);
        } else if (t < zoomIn) {
            zoom = farZoom;
        } else if (t < GLOBE) {
            zoom = net.minecraft.class_3532.method_16436(
                    FlightPath.smooth((t - zoomIn) / (GLOBE - zoomIn)), farZoom, NEAR_ZOOM);
        } else {
            // Held: the destination has not come yet, so the zoom keeps drifting slowly.
            zoom = NEAR_ZOOM + 0.7D * (1.0D - Math.exp(-(t - GLOBE) / 5_000.0D));
        }

        // The centre pans between 600 ms and 2700 ms of globe time.
        final double[] centre = FlightPath.along(fromLat, fromLon, toLat, toLon,
                FlightPath.smooth((t - 600D) / (2_700D - 600D)));

        return new double[]{centre[0], centre[1], zoom};
    }

    /**
     * The overriding camera for rise and descent, or {@code null} for an ordinary frame.
     * During the rise the eye stays at the position sampled on its first frame.
     *
     * @param entity       the local player
     * @param partialTick  the frame's blend factor
     * @return {@code [x, y, z, yaw, pitch, detached]}, or {@code null}
     */
    @Nullable
    public static double[] camera(final net.minecraft.class_1297 entity, final float partialTick) {
        final EarthFlight flight = current;
        // Only the local player's camera is overridden.
        if (flight == null || entity != net.minecraft.class_310.method_1551().field_1724) {
            return null;
        }

        net.minecraft.class_243 eye = entity.method_5836(partialTick);
        final long now = clock();
        final double height;
        final double yaw;
        final double pitch;
        if (!flight.descending(now)) {
            // The eye is frozen on the first frame, so the rise stays above the starting place
            // once the goto moves the player.
            if (flight.origin == null) {
                flight.origin = eye;
            }
            eye = flight.origin;

            final double t = net.minecraft.class_3532.method_15350(
                    (now - flight.start) / (double) RISE, 0.0D, 1.0D);
            final double s = FlightPath.smooth(t);

            // Squared, so height grows slowly at first. Halfway through the eased value (s = 0.5)
            // gives 4500 * 0.25 = 1125.
            height = HEIGHT * s * s;
            yaw = flight.startYaw;
            pitch = net.minecraft.class_3532.method_16436(
                    FlightPath.smooth(t / 0.55D), flight.startPitch, 90.0D);
        } else {
            final double t = net.minecraft.class_3532.method_15350(
                    (now - flight.descendAt) / (double) DESCEND, 0.0D, 1.0D);
            final double s = FlightPath.smooth(t);

            // Mirrors the rise. The eye follows the player here, so the camera comes down at the
            // destination.
            height = HEIGHT * (1.0D - s) * (1.0D - s);
            yaw = entity.method_5705(partialTick);
            // The view tilts back to the player's own pitch over the last 55% of the descent.
            pitch = net.minecraft.class_3532.method_16436(
                    FlightPath.smooth((t - 0.45D) / 0.55D), 90.0D, entity.method_5695(partialTick));
        }

        return new double[]{
                eye.field_1352, eye.field_1351 + height, eye.field_1350,
                yaw, pitch, height >= DETACH ? 1.0D : 0.0D,
        };
    }

    public static boolean flying() {
        return current != null;
    }

    public static void clientTick() {
        final net.minecraft.class_310 client = net.minecraft.class_310.method_1551();
        // Every queued press is drained; presses while unavailable are dropped, not kept.
        while (KEY.method_1436()) {
            final net.minecraft.class_746 player = client.field_1724;
            if (player == null || client.field_1755 != null || EarthFlight.current != null) {
                continue;
            }
            // The map command is only in the command tree where the server allows it.
            final com.mojang.brigadier.tree.CommandNode<net.minecraft.class_2172> root =
                    player.field_3944.method_2886().getRoot();
            final com.mojang.brigadier.tree.CommandNode<net.minecraft.class_2172> earth =
                    root.getChild("earth");
            // Without the map subcommand a notice is shown instead of sending the command.
            if (earth == null || earth.getChild("map") == null) {
                player.method_7353(net.minecraft.class_2561
                        .method_43471("lordalix.map.creativeOnly"), true);
            } else {
                player.field_3944.method_45730("earth map");
            }
        }
    }
}
