// Stand-in for Fabric API's screen helpers (not served by any registry): a screen's live button list.
package net.fabricmc.fabric.api.client.screen.v1;

import net.minecraft.class_339;
import net.minecraft.class_437;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/** Per-screen helpers. */
public final class Screens {
    private static final Map<class_437, List<class_339>> BUTTONS = Collections.synchronizedMap(new WeakHashMap<>());

    private Screens() {
    }

    /** The screen's buttons: a live list that callers (and a screen stand-in) may add to. */
    public static List<class_339> getButtons(class_437 screen) {
        // A separate list per screen: adding to it draws nothing, unlike Fabric API's list, backed
        // by the screen's widgets.
        return BUTTONS.computeIfAbsent(screen, s -> Collections.synchronizedList(new ArrayList<>()));
    }
}
