/*
 * Shows an orthographic globe that is painted pixel by pixel into a dynamic texture. The player
 * can drag, scroll or use keys to move it, and clicks pin another player, a listed place or a bare
 * surface point. Finishing hands the pin to a callback. Static factories set up the variants:
 * travel from the current spot (the callback starts an EarthFlight), a pick worded by borrowed
 * translation keys, compass aiming through chat commands, and a flight view that follows an
 * EarthFlight's view with no controls. centreLat, centreLon and zoom define the view, and
 * changed() marks it dirty. The background draw then repaints at half resolution while the view
 * moves and at full resolution once it has been still for 150 ms, asking GlobeImagery for tiles
 * nearest the view first. method_25426 creates the imagery that drawing relies on, and
 * method_25432 releases it.
 */
package io.lordalix.minecraft.cubic.play.client;

import com.mojang.blaze3d.systems.RenderSystem;

import io.lordalix.geography.GeoPoint;
import io.lordalix.minecraft.cubic.client.ClientCubeWorld;
import io.lordalix.minecraft.cubic.play.EarthMap;
import io.lordalix.minecraft.cubic.play.EarthPlaces;
import io.lordalix.minecraft.cubic.play.EarthTowns;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_124;
import net.minecraft.class_156;
import net.minecraft.class_1802;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_3532;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_746;

/** A picture of the Earth you point at places on, for choosing where "here" is. */
public final class EarthGlobeScreen extends class_437 {

    /**
     * Latitude limit for pins: pin() refuses points beyond ±80° with a polar warning, the
     * constructor clamps the starting centre to it, and stretch() returns null beyond it.
     */
    private static final double LIMIT = 80;
    /**
     * Upper bound for zoomBy's clamp. Zoom is a power-of-two exponent in radius(), so at 12.5 the
     * disc is 2^12.5, about 5793, times its size at zoom 0.
     */
    private static final double MAX_ZOOM = 12.5;

    /**
     * Default strip heights in GUI units; the globe takes the height between them.
     */
    private static final int TOP = 24;
    private static final int BOTTOM = 56;

    /**
     * Identifier under which redraw registers the dynamic texture and under which method_25432
     * releases it.
     */
    private static final class_2960 TEXTURE = class_2960.method_60655("lordalix", "dynamic/globe_picker");

    /** Translation-key prefix of the globe that aims a carried compass. */
    static final String LOOK = "lordalix.map.look";

    /**
     * Screen shown again by method_25419; every static factory passes null.
     */
    private final class_437 parent;
    /**
     * Receives the pinned latitude and longitude from finish(), unless a player was pinned and
     * pickedPlayer is set.
     */
    private final BiConsumer<Double, Double> picked;
    /**
     * Created in method_25426 only when absent, and closed and nulled in method_25432, so each
     * opening gets a fresh instance.
     */
    private GlobeImagery imagery;

    /**
     * Pixel size of the texture; redraw replaces the texture whenever the size it needs differs
     * from these.
     */
    private class_1043 texture;
    private int textureWidth;
    private int textureHeight;

    /**
     * Drags, keys and zoom anchoring clamp the centre latitude to ±85 and wrap the longitude into
     * [-180, 180).
     */
    private double centreLat;
    private double centreLon;
    /**
     * Exponent of the radius scale: each whole step doubles the disc.
     */
    private double zoom;

    /** Where "here" is being moved to. */
    private double pinLat;
    private double pinLon;
    /**
     * While false, no pin is drawn, finish() does nothing and status() shows a hint.
     */
    private boolean pinned;

    /** Dirty means the texture does not show the current view. */
    private boolean dirty = true;

    /**
     * Set by a press over the globe. While it is set the view never counts as settled, so only
     * half-resolution redraws happen.
     */
    private boolean dragging;
    /**
     * Becomes true once the pointer has moved more than 3 units (horizontal plus vertical) from
     * the press. A release before that counts as a click.
     */
    private boolean moved;
    /**
     * Stamped by changed(); the view counts as settled 150 ms after it.
     */
    private long lastChange;
    /**
     * Stamped by redraw, so unsettled repaints happen at most once every 30 ms.
     */
    private long lastDraw;

    private double pressX;
    private double pressY;

    /**
     * Shown by status() until warningUntil, which is 3 seconds after a refused pin; it also hides
     * the stretch note.
     */
    private class_2561 warning;
    private long warningUntil;

    /**
     * Rebuilt on every background draw; render shows the place's label as a tooltip at the stored
     * pointer position.
     */
    private Hover hover;
    /**
     * When non-null, every draw and input method switches to flight behaviour.
     */
    private @Nullable EarthFlight flight;

    /** Other players' positions, kept across openings of the globe. */
    private static List<EarthMap.Other> others = List.of();

    /** The player whose position is pinned, or null for a plain point. */
    private @Nullable String pinnedPlayer;

    /** The translation-key prefix of a screen that borrows the globe and lends it its
     *  own words; null when the globe uses its own. */
    private @Nullable String keys;

    /**
     * NaN when there is no current position. The code tests with x == x, which is false only for
     * NaN, and the same test decides the travel wording.
     */
    private double hereLat = Double.NaN;
    private double hereLon = Double.NaN;

    /** Heights of the strips above and below the globe; a flight sets them to zero. */
    private int top = TOP;
    private int bottom = BOTTOM;

    /** Tiles around a flight's start and destination, fetched ahead. */
    private List<Long> ahead = List.of();

    /**
     * Set only by look(); it receives a clicked player's name instead of coordinates.
     */
    private @Nullable Consumer<String> pickedPlayer;

    /** Where a carried compass points; NaN when it points nowhere. */
    private double targetLat = Double.NaN;
    private double targetLon = Double.NaN;

    /**
     * Kept so the render pass can enable it on the compass globe only while something is pinned
     * and a compass is carried.
     */
    private @Nullable class_4185 done;

    /** The place search box. */
    private @Nullable class_342 search;
    /**
     * Rebuilt by searchFor on every change to the search text; the dropdown draws one row per
     * entry.
     */
    private List<EarthTowns.Town> results = List.of();
    /**
     * Label from a chosen search result. pin() clears it, so any later pin falls back to
     * EarthPlaces.near for its name.
     */
    private @Nullable String pinnedName;

    /**
     * Number of rows searchFor aims for: a known place first, then towns requested with the
     * remaining count.
     */
    private static final int RESULTS = 6;
    private static final int SEARCH_WIDTH = 240;
    /**
     * Height of one dropdown row; drawing and hit-testing both use it.
     */
    private static final int ROW = 12;

    /**
     * Set in the background draw when the pointer is within 5 units of the compass target marker;
     * render then shows its tooltip.
     */
    private boolean overTarget;

    /**
     * Opens the globe for choosing a start point with the plain globe title, returning to parent.
     * The pin starts on the given point.
     */
    EarthGlobeScreen(class_437 parent, double lat, double lon,
                     BiConsumer<Double, Double> picked) {
        this(class_2561.method_43471("lordalix.globe.title"), parent, lat, lon, picked);
    }

    /**
     * All factories build on this. The view centre is clamped to ±LIMIT but the pin keeps the raw
     * latitude: lat 88 gives centre 80 and pin 88. Zoom starts at 1.5.
     */
    private EarthGlobeScreen(class_2561 title, @Nullable class_437 parent, double lat, double lon,
                             BiConsumer<Double, Double> picked) {
        super(title);
        this.parent = parent;
        this.picked = picked;
        this.centreLat = class_3532.method_15350(lat, -LIMIT, LIMIT);
        this.centreLon = lon;
        this.pinLat = lat;
        this.pinLon = lon;
        this.pinned = true;
        this.zoom = 1.5;
    }

    /** A map from where you are; the chosen spot starts a flight there. */
    static EarthGlobeScreen travel(double lat, double lon) {
        // The lambda captures the opening lat and lon, so a flight always starts from where this
        // screen was opened. With hereLat set, method_25426 labels the button for travel and
        // status() uses travel wording. pinned is false, so a point must be clicked before
        // finish() acts.
        EarthGlobeScreen screen = new EarthGlobeScreen(
            class_2561.method_43471("lordalix.map.title"), null, lat, lon,
            (toLat, toLon) -> EarthFlight.start(lat, lon, toLat, toLon));
        screen.hereLat = lat;
        screen.hereLon = lon;
        screen.pinned = false;
        screen.zoom = 4;
        return screen;
    }

    /** Some other question over the globe, worded by the given translation keys;
     *  NaN coordinates open it without a current position. */
    static EarthGlobeScreen pick(String keys,
                                 double lat, double lon,
                                 BiConsumer<Double, Double> picked) {
        // NaN fails lat == lat, so a missing position opens centred on 20, 0 at the constructor's
        // zoom of 1.5 and draws no "here" marker.
        boolean somewhere = lat == lat && lon == lon;
        EarthGlobeScreen screen = new EarthGlobeScreen(
            class_2561.method_43471(keys + ".title"), null,
            somewhere ? lat : 20, somewhere ? lon : 0, picked);
        screen.keys = keys;
        if (somewhere) {
            screen.hereLat = lat;
            screen.hereLon = lon;
            screen.zoom = 4;
        }
        screen.pinned = false;
        return screen;
    }

    /** Aims the carried compass at a point anywhere, or at a player when you click one. */
    static EarthGlobeScreen look(double lat, double lon) {
        // Coordinates are formatted with Locale.ROOT and six decimals, so the command always uses
        // a dot as decimal separator. A clicked player sends a player command through pickedPlayer
        // instead. An existing compass target, when one is carried, is drawn as the target marker.
        class_310 minecraft = class_310.method_1551();
        EarthGlobeScreen screen = EarthGlobeScreen.pick(LOOK, lat, lon,
            (toLat, toLon) -> command(String.format(Locale.ROOT, "earth compass to %.6f %.6f", toLat, toLon)));
        screen.pickedPlayer = name -> command("earth compass player " + name);
        screen.zoom = 6;
        GeoPoint target = minecraft.field_1724 == null ? null : EarthCompassHud.carriedTarget(minecraft.field_1724);
        if (target != null) {
            screen.targetLat = target.latitude();
            screen.targetLon = target.longitude();
        }
        return screen;
    }

    /**
     * Sends only when a player object exists; otherwise the command is dropped.
     */
    private static void command(String command) {
        class_746 player = class_310.method_1551().field_1724;
        if (player != null) {
            player.field_3944.method_45730(command);
        }
    }

    /**
     * True only for screens made by look(), whose keys are exactly LOOK.
     */
    private boolean look() {
        return LOOK.equals(keys);
    }

    /** Whether the player carries a compass; the globe aims one but never hands one out. */
    private boolean compass() {
        // Scans the inventory for a stack matching class_1802.field_8251; there is no player
        // during early stages, so that case is checked first.
        return field_22787.field_1724 != null
            && field_22787.field_1724.method_31548().method_55753(stack -> stack.method_31574(class_1802.field_8251));
    }

    /** The globe shown during a flight, without controls. */
    static EarthGlobeScreen flight(EarthFlight flight) {
        // The pin sits on the destination and the callback does nothing. Both strips are zero, so
        // the globe fills the whole screen.
        EarthGlobeScreen screen = new EarthGlobeScreen(class_2561.method_43473(), null,
            flight.toLatitude(), flight.toLongitude(), (lat, lon) -> {});
        screen.flight = flight;
        screen.top = 0;
        screen.bottom = 0;
        return screen;
    }

    /**
     * Null unless this screen was made by flight().
     */
    @Nullable EarthFlight flying() {
        return flight;
    }

    /**
     * Copied and held statically, so later changes to the caller's list do not show and the
     * positions persist across screens.
     */
    static void others(List<EarthMap.Other> players) {
        others = List.copyOf(players);
    }

    /**
     * False during a flight and on the compass globe; otherwise whatever the superclass answers.
     */
    @Override
    public boolean method_25421() {
        return flight == null && !look() && super.method_25421();
    }

    /**
     * False only during a flight, when key input goes to flight.skip() instead.
     */
    @Override
    public boolean method_25422() {
        return flight == null;
    }

    /**
     * Widgets are rebuilt on every call. The zoom buttons anchor on the disc centre, the action
     * button's label depends on keys and hereLat, and the search box sits at the top right. A
     * flight returns before adding any widget.
     */
    @Override
    protected void method_25426() {
        if (imagery == null) {
            imagery = new GlobeImagery();
        }
        dirty = true;
        if (flight != null) {
            return; // a flight has no buttons
        }
        int y = field_22790 - 28;
        method_37063(class_4185.method_46430(class_2561.method_43470("-"),
            button -> zoomBy(-1, field_22789 / 2.0, centreY()))
            .method_46434(field_22789 / 2 - 155, y, 20, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("+"),
            button -> zoomBy(1, field_22789 / 2.0, centreY()))
            .method_46434(field_22789 / 2 - 133, y, 20, 20).method_46431());
        // Borrowed keys supply their own button text; otherwise a known position means travel, and
        // no position means choosing a start.
        done = method_37063(class_4185.method_46430(class_2561.method_43471(
                keys != null ? keys + ".button"
                    : hereLat == hereLat ? "lordalix.map.travel" : "lordalix.globe.choose"),
            button -> finish())
            .method_46434(field_22789 / 2 - 108, y, 130, 20).method_46431());
        // The old box's text is carried into the new one, so rebuilding the widgets keeps what was
        // typed.
        String typed = search == null ? "" : search.method_1882();
        search = method_37063(new class_342(
                field_22793, field_22789 - SEARCH_WIDTH - 6, 4, SEARCH_WIDTH, 16,
                class_2561.method_43471("lordalix.globe.search")));
        search.method_47404(class_2561.method_43471("lordalix.globe.search").method_27692(class_124.field_1063));
        search.method_1880(60);
        search.method_1852(typed);
        // Each change to the text recomputes results, which opens, updates or hides the dropdown.
        search.method_1863(text -> results = searchFor(text));
        method_37063(class_4185.method_46430(class_2561.method_43471("gui.cancel"), button -> method_25419())
            .method_46434(field_22789 / 2 + 27, y, 128, 20).method_46431());
        dirty = true;
    }

    /**
     * Screen height minus both strips; the full height during a flight.
     */
    private int globeHeight() {
        return field_22790 - top - bottom;
    }

    private double centreY() {
        return top + globeHeight() / 2.0;
    }

    /**
     * Example: a 400×300 screen with default strips gives a globe height of 220, so 220 × 0.46 =
     * 101.2 at zoom 0 and about 286 at zoom 1.5.
     */
    private double radius() {
        return Math.min(field_22789, globeHeight()) * 0.46 * Math.pow(2, zoom);
    }

    /**
     * During a flight only the background draw runs. Otherwise the title, the status line and the
     * optional stretch note are drawn over the superclass pass. An open dropdown returns early, so
     * place and target tooltips never cover it.
     */
    @Override
    public void method_25394(class_332 gui, int mouseX, int mouseY, float partialTick) {
        if (flight != null) {
            method_25420(gui, mouseX, mouseY, partialTick);
            return;
        }
        if (done != null && look()) {
            // On the compass globe the action is usable only while pinned and carrying a compass.
            done.field_22763 = pinned && compass();
        }
        super.method_25394(gui, mouseX, mouseY, partialTick);
        gui.method_27534(field_22793, field_22785, field_22789 / 2, 8, 0xFFFFFF);
        class_2561 stretch = stretch();
        // When a stretch note is shown underneath, the status line moves up 3 units to make room.
        gui.method_27534(field_22793, status(), field_22789 / 2,
            field_22790 - (stretch != null ? 51 : 48), 0x9FD7FF);
        if (stretch != null) {
            gui.method_27534(field_22793, stretch, field_22789 / 2, field_22790 - 40, 0xA0A0A0);
        }

        if (searching()) {
            int x = search.method_46426();
            int y = search.method_46427() + search.method_25364() + 3;
            gui.method_51448().method_22903();
            // The pose is pushed and popped around the dropdown, so the raised depth does not leak
            // into later drawing.
            gui.method_51448().method_46416(0, 0, 300); // the search hangs over whatever is below
            gui.method_25294(x - 1, y - 1, x + SEARCH_WIDTH + 1, y + results.size() * ROW + 1, 0xFF101018);
            for (int row = 0; row < results.size(); row++) {
                // Uses the same row arithmetic as the press handler, so the highlighted row is the
                // one a click chooses.
                boolean over = mouseX >= x && mouseX < x + SEARCH_WIDTH
                    && mouseY >= y + row * ROW && mouseY < y + (row + 1) * ROW;
                // The first row is always faintly shaded, because a confirming key in the box
                // chooses results.get(0).
                if (over || row == 0) {
                    gui.method_25294(x, y + row * ROW, x + SEARCH_WIDTH, y + (row + 1) * ROW,
                        over ? 0x60FFFFFF : 0x30FFFFFF);
                }
                // Labels are trimmed to the box width minus 6 units of padding.
                gui.method_25303(field_22793, field_22793.method_27523(results.get(row).label(), SEARCH_WIDTH - 6),
                    x + 3, y + row * ROW + 2, 0xFFFFFF);
            }
            gui.method_51448().method_22909();
            return;
        }
        // A hovered place takes priority over the compass target's tooltip.
        if (hover != null) {
            gui.method_51438(field_22793, class_2561.method_43470(hover.place.label()), hover.x, hover.y);
        } else if (overTarget) {
            gui.method_51438(field_22793, class_2561.method_43471("lordalix.map.look.target"), mouseX, mouseY);
        }
    }

    /** Draws the globe with its markers, and darkens the strips above and below it. */
    @Override
    public void method_25420(class_332 gui, int mouseX, int mouseY, float partialTick) {
        // Order: fill the screen, repaint the texture when needed, blit it, draw the markers
        // (places, other players, target, here, pin, corners) between method_44379 and
        // method_44380, then darken the strips.
        if (flight != null) {
            renderFlight(gui);
            return;
        }
        gui.method_25294(0, 0, field_22789, field_22790, 0xFF05070D);

        // New imagery since the last look invalidates the picture.
        if (imagery.takeChanged()) {
            dirty = true;
        }
        long now = class_156.method_658();
        boolean settled = !dragging && now - lastChange > 150;
        // While dragging, repaints come at most every 30 ms at half resolution. Once 150 ms pass
        // after the last change with no drag, the next repaint is full and clears dirty.
        if (dirty && (settled || now - lastDraw > 30)) {
            redraw(settled);
        }
        if (texture != null) {
            gui.method_25293(TEXTURE, 0, top, field_22789, globeHeight(),
                0, 0, textureWidth, textureHeight, textureWidth, textureHeight);
        }

        double cx = field_22789 / 2.0;
        double cy = centreY();
        double r = radius();
        hover = null;
        gui.method_44379(0, top, field_22789, top + globeHeight());
        for (EarthPlaces.Place place : EarthPlaces.all()) {
            double[] at = project(place.latitude(), place.longitude(), cx, cy, r);
            if (at == null) {
                continue;
            }
            int px = (int) Math.round(at[0]);
            int py = (int) Math.round(at[1]);
            // A place is hovered within 4 units, the same tolerance click() uses to pin it.
            boolean over = Math.abs(mouseX - px) <= 4 && Math.abs(mouseY - py) <= 4;
            gui.method_25294(px - 2, py - 2, px + 2, py + 2, 0xFF000000);
            gui.method_25294(px - 1, py - 1, px + 1, py + 1, over ? 0xFFFFFFFF : 0xFFFFD34D);
            if (over) {
                hover = new Hover(place, mouseX, mouseY);
            } else if (zoom >= 3) {
                gui.method_25303(field_22793, place.name(), px + 4, py - 4, 0xFFFFE9A8);
            }
        }
        // Same rule as click(): screens whose keys end in "guess" neither draw nor pick other
        // players.
        if (keys == null || !keys.endsWith("guess")) { // other players stay hidden while guessing
            for (EarthMap.Other other : others) {
                double[] at = project(other.latitude(), other.longitude(), cx, cy, r);
                if (at == null) {
                    continue;
                }
                int px = (int) Math.round(at[0]);
                int py = (int) Math.round(at[1]);
                gui.method_25294(px - 3, py - 3, px + 3, py + 3, 0xFF000000);
                gui.method_25294(px - 2, py - 2, px + 2, py + 2, 0xFF5CFF8A);
                gui.method_25303(field_22793, other.name(), px + 5, py - 4, 0xFFB8FFC8);
            }
        }
        overTarget = false;
        // NaN means the compass points nowhere, so no target marker or tooltip appears.
        if (targetLat == targetLat) {
            double[] at = project(targetLat, targetLon, cx, cy, r);
            if (at != null) {
                int px = (int) Math.round(at[0]);
                int py = (int) Math.round(at[1]);
                drawTarget(gui, px, py);
                overTarget = Math.abs(mouseX - px) <= 5 && Math.abs(mouseY - py) <= 5;
            }
        }
        // Drawn only when a current position exists, i.e. for travel and for picks opened with
        // coordinates.
        if (hereLat == hereLat) {
            double[] at = project(hereLat, hereLon, cx, cy, r);
            if (at != null) {
                drawHere(gui, (int) Math.round(at[0]), (int) Math.round(at[1]));
            }
        }
        if (pinned) {
            double[] at = project(pinLat, pinLon, cx, cy, r);
            if (at != null) {
                drawPin(gui, (int) Math.round(at[0]), (int) Math.round(at[1]));
            }
        }
        // Drawn last inside the globe area, so credit and notes sit on top of the markers.
        drawCorners(gui, now);
        gui.method_44380();

        // Darken the strips above and below the globe.
        gui.method_25294(0, 0, field_22789, top, 0xC0000000);
        gui.method_25294(0, top + globeHeight(), field_22789, field_22790, 0xC0000000);
    }

    /** The same picture during a flight: the sphere turns beneath a pin on the
     *  destination, fading with the flight. */
    private void renderFlight(class_332 gui) {
        // tick() runs first on every draw; the check after it returns once this is no longer the
        // current screen.
        flight.tick();

        if (flight == null || field_22787.field_1755 != this) {
            return; // the flight is over or another screen is showing
        }
        // Built once per screen: tiles around both ends at zoom 9, later passed to imagery ahead
        // of anything the view needs.
        if (ahead.isEmpty()) {
            List<Long> keys = new ArrayList<>(around(flight.fromLatitude(), flight.fromLongitude(), 9));
            keys.addAll(around(flight.toLatitude(), flight.toLongitude(), 9));
            ahead = keys;
        }
        float alpha = flight.globeAlpha();
        // While the globe is fully transparent nothing is drawn, but the end tiles are still
        // requested.
        if (alpha <= 0) {
            imagery.want(ahead);
            return; // the globe is invisible: only keep fetching tiles
        }
        double[] view = flight.view();
        // The flight's view is a triple of latitude, longitude and zoom. Any change is copied into
        // the view fields, and changed() restarts the 150 ms settle clock.
        if (view[0] != centreLat || view[1] != centreLon || view[2] != zoom) {
            centreLat = view[0];
            centreLon = view[1];
            zoom = view[2];
            changed();
        }
        if (imagery.takeChanged()) {
            dirty = true;
        }
        long now = class_156.method_658();
        // Unlike the normal view, there is no 30 ms throttle here: a dirty picture is repainted on
        // every frame.
        if (dirty) {
            redraw(now - lastChange > 150); // full quality once the view has been still a moment
        }
        if (texture == null) {
            return;
        }

        RenderSystem.enableBlend();
        gui.method_51422(1, 1, 1, alpha);
        gui.method_25293(TEXTURE, 0, 0, field_22789, field_22790,
            0, 0, textureWidth, textureHeight, textureWidth, textureHeight);
        double[] at = project(pinLat, pinLon, field_22789 / 2.0, centreY(), radius());
        if (at != null) {
            drawPin(gui, (int) Math.round(at[0]), (int) Math.round(at[1]));
        }
        // Names the destination by the nearest known place, or else by its coordinates to four
        // decimals.
        class_2561 caption = EarthPlaces.near(pinLat, pinLon)
            .map(place -> class_2561.method_43469("lordalix.map.flying", place.label()))
            .orElse(class_2561.method_43469("lordalix.map.flying",
                String.format(Locale.ROOT, "%.4f, %.4f", pinLat, pinLon)));
        int w = field_22793.method_27525(caption) + 16;
        gui.method_25294((field_22789 - w) / 2, field_22790 - 34, (field_22789 + w) / 2, field_22790 - 18, 0x90000000);
        gui.method_27534(field_22793, caption, field_22789 / 2, field_22790 - 30, 0xFFFFFF);
        if (flight.waiting()) {
            class_2561 note = class_2561.method_43469("lordalix.map.loading",
                ".".repeat((int) (now / 400 % 3) + 1));
            gui.method_27534(field_22793, note, field_22789 / 2, field_22790 - 14, 0xC0FFFFFF);
        }
        gui.method_51422(1, 1, 1, 1);
        RenderSystem.disableBlend();
    }

    /**
     * A hovered place and the pointer position where its tooltip is drawn.
     */
    private record Hover(EarthPlaces.Place place, int x, int y) {}

    /** A note on how the pinned spot is stretched at the world's scale; null while
     *  nothing is pinned, the compass is aimed, a warning shows, or near the poles. */
    private @Nullable class_2561 stretch() {
        // && binds tighter than ||, so the warning test is a single term: a warning hides the note
        // only while it has not expired.
        if (!pinned || look() || warning != null && class_156.method_658() < warningUntil
                || Math.abs(pinLat) > LIMIT) {
            return null;
        }
        ClientCubeWorld world = ClientCubeWorld.current();
        // Passes 0.0 metres per block when there is no current world.
        return EarthPlayClient.stretch(world != null ? world.far().metresPerBlock() : 0.0, pinLat);
    }

    /**
     * Precedence runs from a live warning, through the compass globe's lines, travel to a player,
     * borrowed-key wording and unpinned hints, to travel or start wording. Coordinates use
     * Locale.ROOT, so 51.5, -0.12 reads "51.5000, -0.1200".
     */
    private class_2561 status() {
        if (warning != null && class_156.method_658() < warningUntil) {
            return warning;
        }
        boolean travel = hereLat == hereLat;
        if (look()) {
            if (!compass()) {
                return class_2561.method_43471("lordalix.map.look.noCompass");
            }
            if (!pinned) {
                return class_2561.method_43471("lordalix.map.look.hint");
            }
            return class_2561.method_43469("lordalix.map.look.at", pinnedPlayer != null ? pinnedPlayer
                : pinName().orElse(String.format(Locale.ROOT, "%.4f, %.4f", pinLat, pinLon)));
        }
        // A player's name is used only on travel screens without borrowed keys; elsewhere the
        // pinned point is named like any other.
        if (pinned && pinnedPlayer != null && keys == null && travel) {
            return class_2561.method_43469("lordalix.map.travelTo", pinnedPlayer);
        }
        if (keys != null) {
            return pinned
                ? class_2561.method_43469(keys + ".at",
                    pinName().orElse(String.format(Locale.ROOT, "%.4f, %.4f", pinLat, pinLon)))
                : class_2561.method_43471(keys + ".hint");
        }
        if (!pinned) {
            return class_2561.method_43471(travel ? "lordalix.map.hint" : "lordalix.globe.hint");
        }
        String point = String.format(Locale.ROOT, "%.4f, %.4f", pinLat, pinLon);
        if (travel) {
            return class_2561.method_43469("lordalix.map.travelTo", pinName().orElse(point));
        }
        // A named spot uses the setup wording and bare coordinates use the globe wording.
        return pinName().<class_2561>map(label -> class_2561.method_43469("lordalix.setup.startAt", label))
            .orElse(class_2561.method_43469("lordalix.globe.startAt", point));
    }

    /**
     * A name from the search wins; otherwise the nearest known place as EarthPlaces.near reports
     * it, or empty.
     */
    private Optional<String> pinName() {
        return pinnedName != null ? Optional.of(pinnedName) : EarthPlaces.near(pinLat, pinLon).map(EarthPlaces.Place::label);
    }

    /**
     * True while the box has focus and there are results. The dropdown is drawn and takes clicks
     * only then.
     */
    private boolean searching() {
        return search != null && search.method_25370() && !results.isEmpty();
    }

    /**
     * Fewer than 2 characters after stripping yields nothing: "a " strips to "a". A known place
     * goes first as a Town, then towns are requested up to RESULTS minus what is already there.
     */
    private static List<EarthTowns.Town> searchFor(String text) {
        if (text.strip().length() < 2) {
            return List.of();
        }
        List<EarthTowns.Town> found = new ArrayList<>();
        // A known place first, then towns.
        EarthPlaces.find(text).ifPresent(place -> found.add(
            new EarthTowns.Town(place.name(), place.region(), place.latitude(), place.longitude())));
        found.addAll(EarthTowns.search(text, RESULTS - found.size()));
        return found;
    }

    /**
     * pin() refuses latitudes beyond LIMIT without changing pinLat, so the equality test is how
     * acceptance is detected. Only then are the name, centre and zoom (at least 7) set and the
     * focus dropped.
     */
    private void choose(EarthTowns.Town town) {
        pin(town.latitude(), town.longitude());
        if (pinned && pinLat == town.latitude()) {
            pinnedName = town.label();
            centreLat = class_3532.method_15350(town.latitude(), -85, 85);
            centreLon = town.longitude();
            zoom = Math.max(zoom, 7);
            method_25395(null);
            search.method_25365(false);
            changed();
        }
    }

    /**
     * The local bottom is the globe's lower edge. The credit goes top right; bottom left shows an
     * offline note ahead of a loading note, and the controls hint when neither applies.
     */
    private void drawCorners(class_332 gui, long now) {
        int bottom = top + globeHeight();
        class_2561 credit = class_2561.method_43471("lordalix.globe.credit");
        gui.method_27535(field_22793, credit,
            field_22789 - field_22793.method_27525(credit) - 4, top + 4, 0x80FFFFFF);
        class_2561 note = null;
        if (imagery.unreachable()) {
            note = class_2561.method_43471("lordalix.globe.offline");
        } else if (imagery.pending() > 0) {
            note = class_2561.method_43469("lordalix.globe.loading", ".".repeat((int) (now / 400 % 3) + 1));
        }
        if (note != null) {
            gui.method_27535(field_22793, note, 4, bottom - 10, 0xC0FFFFFF);
        } else {
            gui.method_27535(field_22793, class_2561.method_43471("lordalix.globe.controls"), 4, bottom - 10, 0x80FFFFFF);
        }
    }

    /** Marks where you are: a blue square in a white ring with a dark edge. */
    private void drawHere(class_332 gui, int x, int y) {
        // Nested squares of 8, 6 and 4 units centred on the point.
        gui.method_25294(x - 4, y - 4, x + 4, y + 4, 0xFF000000);
        gui.method_25294(x - 3, y - 3, x + 3, y + 3, 0xFFFFFFFF);
        gui.method_25294(x - 2, y - 2, x + 2, y + 2, 0xFF2F7DF6);
    }

    /**
     * Nested squares 10, 8, 4 and 2 units across; the background draw hit-tests it within 5 units.
     */
    private void drawTarget(class_332 gui, int x, int y) {
        gui.method_25294(x - 5, y - 5, x + 5, y + 5, 0xFF000000);
        gui.method_25294(x - 4, y - 4, x + 4, y + 4, 0xFFE8322E);
        gui.method_25294(x - 2, y - 2, x + 2, y + 2, 0xFF000000);
        gui.method_25294(x - 1, y - 1, x + 1, y + 1, 0xFFFFFFFF);
    }

    /**
     * The stem ends at (x, y), so the pin's tip marks the spot and its head sits 6 to 13 units
     * above it.
     */
    private void drawPin(class_332 gui, int x, int y) {
        gui.method_25294(x - 1, y - 9, x + 2, y, 0xFF000000);
        gui.method_25294(x, y - 8, x + 1, y, 0xFFFFFFFF);
        gui.method_25294(x - 3, y - 13, x + 4, y - 6, 0xFF000000);
        gui.method_25294(x - 2, y - 12, x + 3, y - 7, 0xFFE8322E);
        gui.method_25294(x - 1, y - 11, x, y - 10, 0xFFFF9A96);
    }

    /** Renders the globe into the texture: half resolution while the view moves,
     *  full resolution once it settles. */
    private void redraw(boolean full) {
        // dirty = !full: a half-resolution paint leaves the view dirty, so the full one follows
        // once the view settles.
        lastDraw = class_156.method_658();
        dirty = !full;
        double guiScale = field_22787.method_22683().method_4495();
        // Texture pixels per GUI unit: the GUI scale capped so the width stays at most 1280
        // pixels, halved while moving. Example: width 480 at scale 3 gives min(3, 2.667), so 1280
        // pixels wide, or 640 while moving.
        double perGui = Math.min(guiScale, 1280.0 / field_22789) * (full ? 1.0 : 0.5);
        int w = Math.max(1, (int) Math.round(field_22789 * perGui));
        int h = Math.max(1, (int) Math.round(globeHeight() * perGui));
        // A size change closes the old texture and registers a new one under the same identifier.
        if (texture == null || textureWidth != w || textureHeight != h) {
            if (texture != null) {
                texture.close();
            }
            texture = new class_1043(w, h, false);
            textureWidth = w;
            textureHeight = h;
            field_22787.method_1531().method_4616(TEXTURE, texture);
        }
        class_1011 image = texture.method_4525();

        // Radius in texture pixels, so the tile level below matches real pixel density.
        double r = radius() * perGui;
        double sinC = Math.sin(Math.toRadians(centreLat));
        double cosC = Math.cos(Math.toRadians(centreLat));
        // The tile zoom level that matches the screen's resolution; below 3 only
        // the base map is painted.
        int detail = (int) Math.ceil(Math.log(2 * Math.PI * Math.max(0.05, cosC) * r / 256) / Math.log(2));
        // Example: r = 1000 pixels with the centre on the equator gives 2π·1000/256 ≈ 24.5, log2 ≈
        // 4.6, so detail 5. The 0.05 floor on cosC keeps the log finite at the poles, and 13 caps
        // it.
        detail = Math.min(13, detail);
        boolean useDetail = detail >= 3;
        int tiles = useDetail ? 1 << detail : 0;
        LinkedHashSet<Long> wanted = new LinkedHashSet<>();
        // The tile used by the previous pixel. Neighbouring pixels usually share a tile, so the
        // lookup and fallback search run only when the key changes.
        long lastKey = -1;
        int[] lastTile = null;
        int lastLevel = 0;
        for (int ty = 0; ty < h; ty++) {
            // Pixel centres in units of the radius, with y pointing up from the texture's middle.
            double y = ((h / 2.0) - ty - 0.5) / r;
            for (int tx = 0; tx < w; tx++) {
                double x = (tx + 0.5 - w / 2.0) / r;
                double rho2 = x * x + y * y;
                // Pixels outside the unit disc get the background with a glow near the limb.
                if (rho2 >= 1) {
                    image.method_4305(tx, ty, abgr(space(Math.sqrt(rho2))));
                    continue;
                }
                // Inverse orthographic projection, the same formulas as unproject.
                double cosAngle = Math.sqrt(1 - rho2);
                double lat = Math.toDegrees(Math.asin(class_3532.method_15350(
                    cosAngle * sinC + y * cosC, -1, 1)));
                double lon = centreLon + Math.toDegrees(Math.atan2(x, cosAngle * cosC - y * sinC));
                // Wraps into [-180, 180): 190 gives floor(370/360) = 1, so -170.
                lon -= 360 * Math.floor((lon + 180) / 360);
                int colour = -1;
                // Mercator tiles are used only below 85° latitude; nearer the poles the base map
                // is used.
                if (useDetail && Math.abs(lat) < 85) {
                    double mx = (lon + 180) / 360 * tiles * 256;
                    // Web Mercator pixel coordinates at 256 pixels per tile.
                    double my = (1 - Math.log(Math.tan(Math.toRadians(lat)) + 1 / Math.cos(Math.toRadians(lat))) / Math.PI) / 2 * tiles * 256;
                    int px = (int) mx;
                    // Only y is clamped; x stays in range because the wrapped longitude is below
                    // 180.
                    int py = class_3532.method_15340((int) my, 0, tiles * 256 - 1);
                    long key = GlobeImagery.key(detail, px >> 8, py >> 8);
                    if (key != lastKey) {
                        lastKey = key;
                        lastTile = null;
                        // Falls back to coarser levels down to 3 by shifting pixel coordinates.
                        // For example, detail 6 and level 4 give shift 2, so px >> 2.
                        for (int level = detail; level >= 3 && lastTile == null; level--) {
                            int shift = detail - level;
                            lastTile = imagery.tile(level, px >> shift >> 8, py >> shift >> 8);
                            lastLevel = level;
                        }
                        if (lastTile == null || lastLevel != detail) {
                            // Not the finest either way: ask for the tile the zoom wants.
                            wanted.add(key);
                        }
                    }
                    if (lastTile != null) {
                        int shift = detail - lastLevel;
                        // Tiles are 256×256 row-major colour arrays indexed by the pixel's
                        // position within the tile.
                        colour = lastTile[((py >> shift) & 255) * 256 + ((px >> shift) & 255)];
                    }
                }
                // -1 marks "no tile colour", and the base map fills in.
                if (colour == -1) {
                    colour = imagery.base(lat, lon);
                }
                // Limb shading: 0.62 at the edge (cosAngle 0) up to 1.0 at the centre.
                double light = 0.62 + 0.38 * Math.sqrt(cosAngle);
                if (Math.abs(lat) > 80) {
                    light *= 0.55; // dim the polar caps
                }
                image.method_4305(tx, ty, abgr(GlobeImagery.scale(colour, light)));
            }
        }
        texture.method_4524();

        // The tiles for a flight first, then whatever the finer zoom wants,
        // nearest the middle first.
        List<Long> keys = new ArrayList<>(ahead);
        if (useDetail) {
            keys.addAll(nearestFirst(wanted, detail));
        }
        if (!keys.isEmpty()) {
            imagery.want(keys);
        }
    }

    /** Tiles around the spot at a zoom, nearest the centre first, so a flight's ends
     *  can be fetched before the globe gets there. */
    private List<Long> around(double lat, double lon, double atZoom) {
        // Runs two passes at the half and full resolutions redraw uses. Each pass covers the
        // screen's extent in tiles: pixels/512 is half the width in 256-pixel tiles, plus one
        // spare. Example: width 480 at scale 3 gives 1280/512 = 2.5, ceil 3, plus 1 = 4, so 9
        // columns.
        double guiScale = field_22787.method_22683().method_4495();
        double cosLat = Math.max(0.05, Math.cos(Math.toRadians(lat)));
        double latR = Math.toRadians(class_3532.method_15350(lat, -85, 85));
        List<Long> keys = new ArrayList<>();
        for (double share : new double[] {0.5, 1.0}) {
            double perGui = Math.min(guiScale, 1280.0 / field_22789) * share;
            double r = Math.min(field_22789, globeHeight()) * 0.46 * Math.pow(2, atZoom) * perGui;
            int detail = Math.min(13, (int) Math.ceil(Math.log(2 * Math.PI * cosLat * r / 256) / Math.log(2)));
            if (detail < 3) {
                continue;
            }
            int n = 1 << detail;
            int cx = (int) Math.floor((lon + 180) / 360 * n);
            // Mercator tile row of the latitude clamped to ±85.
            int cy = (int) Math.floor((1 - Math.log(Math.tan(latR) + 1 / Math.cos(latR)) / Math.PI) / 2 * n);
            int halfX = (int) Math.ceil(field_22789 * perGui / 512) + 1;
            int halfY = (int) Math.ceil(globeHeight() * perGui / 512) + 1;
            // Nearest the centre first.
            List<int[]> steps = new ArrayList<>();
            for (int dy = -halfY; dy <= halfY; dy++) {
                for (int dx = -halfX; dx <= halfX; dx++) {
                    steps.add(new int[] {dx, dy});
                }
            }
            // List.sort is stable, so tiles at equal distance keep their row order.
            steps.sort(java.util.Comparator.comparingInt(
                (int[] step) -> step[0] * step[0] + step[1] * step[1]));
            for (int[] step : steps) {
                int y = cy + step[1];
                // Columns wrap around the antimeridian through floorMod; rows off the map are
                // skipped, and a duplicate from the other pass is added once.
                long key = GlobeImagery.key(detail, Math.floorMod(cx + step[0], n), y);
                if (y >= 0 && y < n && !keys.contains(key)) {
                    keys.add(key);
                }
            }
        }
        return keys;
    }

    /** Wanted tiles ordered by distance from the middle of the view, so fetches
     *  begin where the player is looking. */
    private List<Long> nearestFirst(LinkedHashSet<Long> keys, int detail) {
        // The view centre in tile units at this detail, with latitude clamped to ±85 like the
        // tiles.
        double n = 1 << detail;
        double cx = (centreLon + 180) / 360 * n;
        double latR = Math.toRadians(class_3532.method_15350(centreLat, -85, 85));
        double cy = (1 - Math.log(Math.tan(latR) + 1 / Math.cos(latR)) / Math.PI) / 2 * n;
        List<Long> sorted = new ArrayList<>(keys);
        sorted.sort(java.util.Comparator.comparingDouble(key -> distance(key, cx, cy, n)));
        return sorted.size() > 96 ? sorted.subList(0, 96) : sorted;
    }

    /**
     * Reads the column from bits 29 upward and the row from the low 29 bits, adding 0.5 for tile
     * centres. The column distance wraps: with n = 16 and cx = 0.5, column 15 gives dx = min(15,
     * 1) = 1.
     */
    private static double distance(long key, double cx, double cy, double n) {
        double x = ((key >>> 29) & 0x1FFFFFFFL) + 0.5;
        double y = (key & 0x1FFFFFFFL) + 0.5;
        double dx = Math.abs(x - cx);
        dx = Math.min(dx, n - dx);
        return dx * dx + (y - cy) * (y - cy);
    }

    /**
     * Glow is 1 at the limb and fades to 0 at rho 1.035, then is squared and scaled by 0.8. At rho
     * 1.0175 the glow is 0.5, so the mix is 0.2.
     */
    private static int space(double rho) {
        // A faint glow just outside the limb.
        double glow = Math.max(0, 1 - (rho - 1) / 0.035);
        return GlobeImagery.mix(0xFF05070D, 0xFF5D8FD6, glow * glow * 0.8);
    }

    /**
     * Swaps the first and third colour bytes and keeps alpha and green: 0xFF112233 becomes
     * 0xFF332211.
     */
    private static int abgr(int argb) {
        return (argb & 0xFF00FF00) | (argb & 0xFF) << 16 | (argb >> 16 & 0xFF);
    }

    /** Standard orthographic projection; {@code null} on the far side of the Earth. */
    private double[] project(double lat, double lon, double cx, double cy, double r) {
        // cosAngle is the cosine of the angular distance from the view centre; points on or beyond
        // the limb return null. y is negated because screen y grows downward.
        double phi = Math.toRadians(lat);
        double dl = Math.toRadians(lon - centreLon);
        double phi0 = Math.toRadians(centreLat);
        double cosAngle = Math.sin(phi0) * Math.sin(phi) + Math.cos(phi0) * Math.cos(phi) * Math.cos(dl);
        if (cosAngle <= 0) {
            return null;
        }
        double x = r * Math.cos(phi) * Math.sin(dl);
        double y = r * (Math.cos(phi0) * Math.sin(phi) - Math.sin(phi0) * Math.cos(phi) * Math.cos(dl));
        return new double[] {cx + x, cy - y};
    }

    /** The geographic position under a screen point, or {@code null} off the disc. */
    private double[] unproject(double mouseX, double mouseY) {
        // Clicks and zoom anchoring both rely on this inverse of project for the current view; the
        // longitude is wrapped into [-180, 180).
        double r = radius();
        double x = (mouseX - field_22789 / 2.0) / r;
        double y = (centreY() - mouseY) / r;
        double rho2 = x * x + y * y;
        if (rho2 >= 1) {
            return null;
        }
        double cosAngle = Math.sqrt(1 - rho2);
        double sinC = Math.sin(Math.toRadians(centreLat));
        double cosC = Math.cos(Math.toRadians(centreLat));
        double lat = Math.toDegrees(Math.asin(class_3532.method_15350(cosAngle * sinC + y * cosC, -1, 1)));
        double lon = centreLon + Math.toDegrees(Math.atan2(x, cosAngle * cosC - y * sinC));
        return new double[] {lat, lon - 360 * Math.floor((lon + 180) / 360)};
    }

    /**
     * Checks only the vertical band, since the globe strip spans the full width; always false
     * during a flight.
     */
    private boolean overGlobe(double mouseY) {
        return flight == null && mouseY >= top && mouseY < top + globeHeight();
    }

    /**
     * Order: a flight swallows presses; a dropdown row chooses a result; widgets come next; any
     * other press drops the search focus. Only a press over the globe starts a possible drag and
     * returns true.
     */
    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        if (flight != null) {
            return true;
        }
        if (searching()) {
            int x = search.method_46426();
            int y = search.method_46427() + search.method_25364() + 3;
            // A row above the list is excluded by mouseY >= y, so the negative floor never indexes
            // results.
            int row = (int) Math.floor((mouseY - y) / ROW);
            if (mouseX >= x && mouseX < x + SEARCH_WIDTH && mouseY >= y && row < results.size()) {
                choose(results.get(row));
                return true;
            }
        }
        if (super.method_25402(mouseX, mouseY, button)) {
            return true;
        }
        if (search != null && search.method_25370()) {
            method_25395(null);
            search.method_25365(false);
        }
        if (!overGlobe(mouseY)) {
            return false;
        }
        pressX = mouseX;
        pressY = mouseY;
        dragging = true;
        moved = false;
        return true;
    }

    @Override
    public boolean method_25403(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (!dragging) {
            return super.method_25403(mouseX, mouseY, button, dragX, dragY);
        }
        if (Math.abs(mouseX - pressX) + Math.abs(mouseY - pressY) > 3) {
            moved = true;
        }
        if (moved) {
            double r = radius();
            centreLat = class_3532.method_15350(centreLat + Math.toDegrees(dragY / r), -85, 85);
            centreLon -= Math.toDegrees(dragX / r) / Math.max(0.2, Math.cos(Math.toRadians(centreLat)));
            centreLon -= 360 * Math.floor((centreLon + 180) / 360);
            changed();
        }
        return true;
    }

    @Override
    public boolean method_25406(double mouseX, double mouseY, int button) {
        if (!dragging) {
            return super.method_25406(mouseX, mouseY, button);
        }
        dragging = false;
        changed(); // the full-resolution picture follows once the view settles
        if (!moved && button == 0) {
            click(mouseX, mouseY);
        }
        return true;
    }

    /**
     * Priority goes to other players within 5 units, then places within 4 units, then the surface
     * point. On "guess" screens players are skipped.
     */
    private void click(double mouseX, double mouseY) {
        double cx = field_22789 / 2.0;
        double cy = centreY();
        double r = radius();
        if (keys == null || !keys.endsWith("guess")) { // while guessing, other players cannot be picked
            for (EarthMap.Other other : others) {
                double[] at = project(other.latitude(), other.longitude(), cx, cy, r);
                if (at != null && Math.abs(mouseX - at[0]) <= 5 && Math.abs(mouseY - at[1]) <= 5) {
                    pin(other.latitude(), other.longitude());
                    // Set after pin(), because pin() clears pinnedPlayer.
                    pinnedPlayer = other.name();
                    return;
                }
            }
        }
        for (EarthPlaces.Place place : EarthPlaces.all()) {
            double[] at = project(place.latitude(), place.longitude(), cx, cy, r);
            if (at != null && Math.abs(mouseX - at[0]) <= 4 && Math.abs(mouseY - at[1]) <= 4) {
                pin(place.latitude(), place.longitude());
                return;
            }
        }
        double[] point = unproject(mouseX, mouseY);
        if (point != null) {
            pin(point[0], point[1]);
        }
    }

    /**
     * A refused latitude keeps the previous pin and shows the polar warning for 3 seconds. An
     * accepted pin clears the warning, the player and the search name.
     */
    private void pin(double lat, double lon) {
        if (Math.abs(lat) > LIMIT) {
            warning = class_2561.method_43471("lordalix.globe.polar");
            warningUntil = class_156.method_658() + 3000;
            return;
        }
        warning = null;
        pinnedPlayer = null;
        pinnedName = null;
        pinLat = lat;
        pinLon = lon;
        pinned = true;
    }

    /**
     * Each scroll notch is half a zoom step, anchored at the pointer; scrolling outside the globe
     * band goes to the superclass.
     */
    @Override
    public boolean method_25401(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (scrollY != 0 && overGlobe(mouseY)) {
            zoomBy(scrollY > 0 ? 0.5 : -0.5, mouseX, mouseY);
            return true;
        }
        return super.method_25401(mouseX, mouseY, scrollX, scrollY);
    }

    /**
     * A zoom that the clamp leaves unchanged returns without marking a change. With the pointer
     * off the disc, before is null and the zoom just centres on the view. The longitude error is
     * wrapped first: before 179 and after -179 give 358, so -2.
     */
    private void zoomBy(double steps, double mouseX, double mouseY) {
        double[] before = unproject(mouseX, mouseY);
        double target = class_3532.method_15350(zoom + steps, 0, MAX_ZOOM);
        if (target == zoom) {
            return;
        }
        zoom = target;
        // The point under the pointer stays under the pointer: find it, correct
        // the view by the difference, and repeat while the geometry settles.
        for (int i = 0; i < 4 && before != null; i++) {
            double[] after = unproject(mouseX, mouseY);
            if (after == null) {
                break;
            }
            // Each pass moves the centre by the error; up to four passes are used because moving
            // the centre also changes where the pointer lands.
            centreLat = class_3532.method_15350(centreLat + before[0] - after[0], -85, 85);
            double dl = before[1] - after[1];
            centreLon += dl - 360 * Math.floor((dl + 180) / 360);
            centreLon -= 360 * Math.floor((centreLon + 180) / 360);
        }
        changed();
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (flight != null) {
            if (keyCode == 256) {
                flight.skip();
            }
            return true;
        }
        if (search != null && search.method_25370()) {
            if (keyCode == 257 || keyCode == 335) {
                if (!results.isEmpty()) {
                    choose(results.get(0));
                }
                return true;
            }
            return super.method_25404(keyCode, scanCode, modifiers);
        }
        // 40 screen pixels of sphere, expressed as the change in latitude.
        double step = Math.toDegrees(40 / radius());
        switch (keyCode) {
            case 265 -> centreLat = Math.min(85, centreLat + step);
            case 264 -> centreLat = Math.max(-85, centreLat - step);
            case 263 -> centreLon -= step / Math.max(0.2, Math.cos(Math.toRadians(centreLat)));
            case 262 -> centreLon += step / Math.max(0.2, Math.cos(Math.toRadians(centreLat)));
            case 61, 334 -> zoomBy(1, field_22789 / 2.0, centreY());
            case 45, 333 -> zoomBy(-1, field_22789 / 2.0, centreY());
            case 257, 335 -> finish();
            default -> { return super.method_25404(keyCode, scanCode, modifiers); }
        }
        centreLon -= 360 * Math.floor((centreLon + 180) / 360);
        changed();
        return true;
    }

    /**
     * Every view change goes through here: the picture is stale and the settle clock restarts.
     */
    private void changed() {
        dirty = true;
        lastChange = class_156.method_658();
    }

    /**
     * Does nothing when unpinned, or on the compass globe without a compass. A pinned player goes
     * to pickedPlayer when set; otherwise the coordinates go to picked. The screen closes only if
     * it is still current, so one the callback showed is not replaced.
     */
    private void finish() {
        if (!pinned || look() && !compass()) {
            return;
        }
        if (pinnedPlayer != null && pickedPlayer != null) {
            pickedPlayer.accept(pinnedPlayer);
        } else {
            picked.accept(pinLat, pinLon);
        }
        if (field_22787.field_1755 == this) {
            method_25419();
        }
    }

    /**
     * Shows parent, which is null for every screen built by a static factory.
     */
    @Override
    public void method_25419() {
        field_22787.method_1507(parent);
    }

    /**
     * Tells a running flight the screen is gone, releases the texture identifier and closes the
     * imagery. Both are nulled, so the next method_25426 and redraw create fresh ones.
     */
    @Override
    public void method_25432() {
        if (flight != null) {
            flight.closed();
        }
        if (texture != null) {
            field_22787.method_1531().method_4615(TEXTURE);
        }
        texture = null;
        if (imagery != null) {
            imagery.close();
        }
        imagery = null;
    }
}
