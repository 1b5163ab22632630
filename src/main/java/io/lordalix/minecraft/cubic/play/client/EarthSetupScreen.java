/*
 * Lets the player pick where the expedition starts, from a scrolling list of known places, from
 * typed latitude and longitude, from a random place, or from a point picked on EarthGlobeScreen.
 * The two text fields hold the point: point() parses them, typed() runs after every edit to enable
 * Done and drop a list selection that no longer matches, and fill() writes them with the filling
 * flag up so its own writes keep the selection. Done stores the point and a name through
 * EarthWorlds.choose, saves the imagery toggle to EarthConfig when it changed, then returns to the
 * parent screen. Because method_25426 rebuilds every widget, kept and keptImagery carry the
 * globe's point and the toggle across the trip to the globe.
 */
package io.lordalix.minecraft.cubic.play.client;

import io.lordalix.minecraft.cubic.earth.EarthSettings;
import io.lordalix.minecraft.cubic.play.EarthConfig;
import io.lordalix.minecraft.cubic.play.EarthPlaces;
import io.lordalix.minecraft.cubic.play.EarthTowns;
import io.lordalix.minecraft.cubic.play.EarthWorlds;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_364;
import net.minecraft.class_4185;
import net.minecraft.class_4280;
import net.minecraft.class_437;
import net.minecraft.class_5676;
import net.minecraft.class_5819;
import net.minecraft.class_7919;

import org.jetbrains.annotations.Nullable;

/**
 * Where the expedition begins: a place list, a coordinate form, or the globe.
 */
public final class EarthSetupScreen extends class_437 {

    /**
     * Screen shown again by method_25419, both on Cancel and after a successful finish().
     */
    private final class_437 parent;

    private PlaceList list;
    private class_342 latitude;
    private class_342 longitude;
    private class_4185 done;
    private class_5676<Boolean> imagery;
    /**
     * True only while fill() writes the two fields. The latitude is written before the longitude,
     * so the first write briefly pairs a new latitude with an old longitude, and typed() must not
     * clear the selection at that moment.
     */
    private boolean filling;
    /**
     * Point the globe opened on, or the one it reported back. Once set it is never cleared, so
     * every later rebuild restores it ahead of the stored choice.
     */
    private double[] kept;
    /**
     * Toggle state when the globe opened, null until then. The toggle is rebuilt on return, and
     * this value keeps the player's unsaved choice.
     */
    private Boolean keptImagery;
    /**
     * Cache key (the raw coordinate text) and cached result for townAt(). They start empty so the
     * first lookup always computes.
     */
    private String townFor = "";
    private String town = "";

    EarthSetupScreen(class_437 parent) {
        super(class_2561.method_43471("lordalix.setup.title"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        // The list starts below the wrapped hint, using the same 26 px start and 10 px line step
        // that method_25394 draws with, plus a 4 px gap. For a hint wrapping to 2 lines, top = 26
        // + 20 + 4 = 50.
        int top = 26 + 10 * field_22793.method_1728(
                class_2561.method_43471("lordalix.setup.hint"), field_22789 - 40).size() + 4;
        // Leaves 108 px at the bottom for the two button rows, the coordinate row and the summary
        // text.
        int bottom = field_22790 - 108;
        // Width is capped at 340 and otherwise 20 px narrower than the screen. The next line
        // centres it.
        list = new PlaceList(field_22787, Math.min(340, field_22789 - 20), bottom - top, top);
        list.method_46421(field_22789 / 2 - list.method_25368() / 2);
        method_37063(list);

        method_37063(class_4185.method_46430(
                        class_2561.method_43471("lordalix.setup.globe"), b -> openGlobe())
                .method_46436(class_7919.method_47407(class_2561.method_43471("lordalix.setup.globe.tooltip")))
                .method_46434(field_22789 / 2 - 155, field_22790 - 100, 150, 20).method_46431());
        // Starts from keptImagery when coming back from the globe, otherwise from the saved
        // setting.
        imagery = method_37063(class_5676.method_32613(
                        keptImagery != null ? keptImagery : EarthConfig.imagery())
                .method_32618(value -> class_7919.method_47407(
                        class_2561.method_43471("lordalix.setup.imagery.tooltip")))
                .method_35723(field_22789 / 2 + 5, field_22790 - 100, 150, 20,
                        class_2561.method_43471("lordalix.setup.imagery")));

        int y = field_22790 - 74;
        latitude = new class_342(field_22793, field_22789 / 2 - 155, y, 100, 20,
                class_2561.method_43471("lordalix.setup.latitude"));
        longitude = new class_342(field_22793, field_22789 / 2 - 50, y, 100, 20,
                class_2561.method_43471("lordalix.setup.longitude"));
        latitude.method_47404(class_2561.method_43471("lordalix.setup.latitude"));
        longitude.method_47404(class_2561.method_43471("lordalix.setup.longitude"));
        // Every keystroke in either field rechecks validity and the list selection.
        latitude.method_1863(text -> typed());
        longitude.method_1863(text -> typed());
        method_37063(latitude);
        method_37063(longitude);
        method_37063(class_4185.method_46430(
                        class_2561.method_43471("lordalix.setup.random"), b -> {
                    // Draws a uniform index over all known places; select() then fills the fields
                    // from the chosen place.
                    List<EarthPlaces.Place> places = EarthPlaces.all();
                    select(places.get(class_5819.method_43047().method_43048(places.size())));
                })
                .method_46434(field_22789 / 2 + 55, y, 100, 20).method_46431());

        // Kept in a field so typed() can enable or disable it. typed() returns early while it is
        // still null.
        done = method_37063(class_4185.method_46430(
                        class_2561.method_43471("gui.done"), b -> finish())
                .method_46434(field_22789 / 2 - 155, field_22790 - 28, 150, 20).method_46431());
        method_37063(class_4185.method_46430(
                        class_2561.method_43471("gui.cancel"), b -> method_25419())
                .method_46434(field_22789 / 2 + 5, field_22790 - 28, 150, 20).method_46431());

        // The last choice comes back pre-selected, the globe's kept point over all.
        EarthWorlds.Choice chosen = EarthWorlds.chosen();
        // Priority: a point kept from the globe, then Yosemite when nothing was chosen yet, then
        // the previous choice. near() re-selects a list entry only when a known place lies close
        // to the point.
        if (kept != null) {
            fill(kept[0], kept[1]);
            EarthPlaces.near(kept[0], kept[1]).ifPresent(this::select);
        } else if (chosen == null) {
            select(EarthPlaces.YOSEMITE);
        } else {
            fill(chosen.settings().latitude(), chosen.settings().longitude());
            EarthPlaces.near(chosen.settings().latitude(), chosen.settings().longitude())
                    .ifPresent(this::select);
        }
    }

    /**
     * Opens the globe on the typed point, or on Yosemite when the fields don't parse. The start
     * point is kept right away so the fields return to it even if the callback never fires; the
     * callback overwrites it with the picked point.
     */
    private void openGlobe() {
        double[] at = point().orElse(new double[] {
                EarthPlaces.YOSEMITE.latitude(), EarthPlaces.YOSEMITE.longitude() });
        kept = at;
        keptImagery = imagery.method_32603();
        field_22787.method_1507(new EarthGlobeScreen(this, at[0], at[1],
                (lat, lon) -> kept = new double[] { lat, lon }));
    }

    /**
     * entry() yields null for a place not in the list, which clears the selection; scrollTo()
     * ignores null.
     */
    private void select(EarthPlaces.Place place) {
        list.method_25313(list.entry(place));
        list.scrollTo(list.entry(place));
        fill(place.latitude(), place.longitude());
    }

    /**
     * Locale.ROOT forces a '.' decimal separator, which Double.parseDouble needs. For example,
     * 37.86512 is written as "37.8651". The final typed() runs with filling false, so Done is
     * updated once both fields are set.
     */
    private void fill(double lat, double lon) {
        filling = true;
        latitude.method_1852(String.format(Locale.ROOT, "%.4f", lat));
        longitude.method_1852(String.format(Locale.ROOT, "%.4f", lon));
        filling = false;
        typed();
    }

    private void typed() {
        if (done == null) {
            return;
        }
        Optional<double[]> point = point();
        done.field_22763 = point.isPresent();
        if (!filling && point.isPresent()) {
            PlaceEntry selected = list.method_25334();
            // The 1e-4 tolerance covers the 4-decimal rounding in fill(), whose error is at most
            // 0.00005. A place filled by select() therefore stays selected, while any real edit to
            // the point drops it.
            if (selected != null && (Math.abs(selected.place.latitude() - point.get()[0]) > 1.0e-4
                    || Math.abs(selected.place.longitude() - point.get()[1]) > 1.0e-4)) {
                list.method_25313(null);
            }
        }
    }

    /**
     * Empty unless both fields parse and lie within latitude ±80 and longitude ±180. parseDouble
     * accepts "NaN" and "Infinity". Math.abs(NaN) > 80 is false, so the isFinite checks are what
     * reject them. For example, "85" gives empty.
     */
    private Optional<double[]> point() {
        try {
            double lat = Double.parseDouble(latitude.method_1882().trim());
            double lon = Double.parseDouble(longitude.method_1882().trim());
            if (Math.abs(lat) > 80 || Math.abs(lon) > 180 || !Double.isFinite(lat) || !Double.isFinite(lon)) {
                return Optional.empty();
            }
            return Optional.of(new double[] { lat, lon });
        } catch (NumberFormatException invalid) {
            return Optional.empty();
        }
    }

    /**
     * Does nothing when the point is invalid, the same condition that keeps Done disabled.
     */
    private void finish() {
        point().ifPresent(point -> {
            // A selected place keeps its name; otherwise the nearest known place, else the nearest town.
            PlaceEntry selected = list.method_25334();
            // townAt() yields an empty name when no town lies within the 3.0 radius.
            String name = selected != null
                    ? selected.place.label()
                    : EarthPlaces.near(point[0], point[1]).map(EarthPlaces.Place::label)
                    .orElseGet(() -> townAt(latitude.method_1882().trim(),
                            longitude.method_1882().trim()));
            EarthWorlds.choose(
                    new EarthWorlds.Choice(EarthSettings.at(point[0], point[1]), name));
            // The setting is written only when the toggle differs from it.
            if (imagery.method_32603() != EarthConfig.imagery()) {
                EarthConfig.setImagery(imagery.method_32603());
            }
            method_25419();
        });
    }

    /**
     * Leaves without storing anything. Cancel uses this directly, and finish() uses it after
     * storing.
     */
    @Override
    public void method_25419() {
        field_22787.method_1507(parent);
    }

    /**
     * The nearest town to the typed point, looked up once per coordinate text.
     */
    private String townAt(String lat, String lon) {
        // The key is the raw trimmed text, so "1" and "1.0" count as different keys and each
        // triggers a new lookup. method_25394 calls this every frame, which is why the result is
        // cached.
        String key = lat + "," + lon;
        if (!key.equals(townFor)) {
            townFor = key;
            // Coordinates come from point(), i.e. the current fields; the arguments only form the
            // cache key.
            town = point().map(point -> EarthTowns.nearest(point[0], point[1], 3.0))
                    .map(EarthTowns.Town::label)
                    .orElse("");
        }
        return town;
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float delta) {
        super.method_25394(graphics, mouseX, mouseY, delta);
        graphics.method_27534(field_22793, this.field_22785, field_22789 / 2, 12, 0xFFFFFF);
        int lineY = 26;
        for (var line : field_22793.method_1728(class_2561.method_43471("lordalix.setup.hint"), field_22789 - 40)) {
            graphics.method_35719(field_22793, line, field_22789 / 2, lineY, 0xA0A0A0);
            lineY += 10;
        }
        // A disabled Done means the typed point is invalid, so the warning replaces the summary.
        if (!done.field_22763) {
            graphics.method_27534(field_22793,
                    class_2561.method_43471("lordalix.setup.invalid"),
                    field_22789 / 2, field_22790 - 48, 0xFF7777);
            return;
        }
        PlaceEntry selected = list.method_25334();
        // The town lookup runs only when no list entry is selected.
        String town = selected != null ? ""
                : townAt(latitude.method_1882().trim(), longitude.method_1882().trim());
        // Names the start by the selected place's label, else the nearby town, else the raw typed
        // coordinates.
        class_2561 where = selected != null
                ? class_2561.method_43469("lordalix.setup.startAt", selected.place.label())
                : !town.isEmpty()
                ? class_2561.method_43469("lordalix.setup.startAt", town)
                : class_2561.method_43469("lordalix.setup.startAtPoint",
                        latitude.method_1882().trim(), longitude.method_1882().trim());
        class_2561 stretch = null;
        try {
            double at = selected != null ? selected.place.latitude()
                    : Double.parseDouble(latitude.method_1882().trim());
            if (Math.abs(at) <= 80) {
                stretch = EarthPlayClient.stretch(0.0, at);
            }
        } catch (NumberFormatException ignored) {
        }
        // The summary moves up 3 px when the stretch line is drawn beneath it at height - 40.
        graphics.method_27534(field_22793, where,
                field_22789 / 2, field_22790 - (stretch != null ? 51 : 48), 0x9FD7FF);
        if (stretch != null) {
            graphics.method_27534(field_22793, stretch,
                    field_22789 / 2, field_22790 - 40, 0xA0A0A0);
        }
    }

    /**
     * Built from EarthPlaces.all() in list order, 16 px per row, and never changed after
     * construction.
     */
    private final class PlaceList extends class_4280<PlaceEntry> {

        PlaceList(class_310 minecraft, int width, int height, int y) {
            super(minecraft, width, height, y, 16);
            for (EarthPlaces.Place place : EarthPlaces.all()) {
                method_25321(new PlaceEntry(place));
            }
        }

        /**
         * Matches by identity (==), so only the exact Place instances from EarthPlaces.all() are
         * found; anything else yields null.
         */
        PlaceEntry entry(EarthPlaces.Place place) {
            return method_25396().stream().filter(entry -> entry.place == place)
                    .findFirst().orElse(null);
        }

        void scrollTo(PlaceEntry entry) {
            if (entry != null) {
                method_25324(entry);
            }
        }

        @Override
        public int method_25322() {
            // Rows are 20 px narrower than the list itself.
            return method_25368() - 20;
        }

        @Override
        @Nullable
        public class_364 method_25399() {
            // Reports the focused entry as the focused element.
            return super.method_25336();
        }

    }

    private final class PlaceEntry extends class_4280.class_4281<PlaceEntry> {

        final EarthPlaces.Place place;

        PlaceEntry(EarthPlaces.Place place) {
            this.place = place;
        }

        @Override
        public void method_25343(class_332 graphics, int index, int top, int left,
                                 int width, int height, int mouseX, int mouseY,
                                 boolean hovered, float delta) {
            // The region is drawn in grey 4 px past the end of the white name, measured with the
            // font's width of the name.
            graphics.method_25303(field_22793, place.name(), left + 4, top + 3, 0xFFFFFF);
            graphics.method_25303(field_22793, place.region(),
                    left + 8 + field_22793.method_1727(place.name()), top + 3, 0x9A9A9A);
        }

        @Override
        public boolean method_25402(double mouseX, double mouseY, int button) {
            // Routes the click through the screen's select(), so clicking a row also fills the
            // coordinate fields. Returning true consumes the click.
            select(place);
            return true;
        }

        @Override
        public class_2561 method_37006() {
            return class_2561.method_43470(place.label());
        }

    }

}
