/*
 * Two screen checks that ClientJobsTest calls by name through reflection, after the host's client
 * run, so they run against the host's own classes and client rather than copies loaded by the
 * test. Each check follows the same pattern. It takes the client from class_310.method_1551(),
 * hands it a screen through method_1507 and asserts on what field_1755 then holds. It ends with
 * method_1507(null). earthSetup also drives a button through press, which looks the button up by
 * its message text.
 */
package io.lordalix.minecraft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fuzs.forgeconfigapiport.fabric.api.neoforge.v4.client.ConfigScreenFactoryRegistry;

import io.lordalix.minecraft.cubic.play.EarthWorlds;
import io.lordalix.minecraft.cubic.play.client.EarthGlobeScreen;
import io.lordalix.minecraft.cubic.play.client.EarthSetupScreen;

import java.util.List;
import java.util.Map;

import net.minecraft.class_2370;
import net.minecraft.class_310;
import net.minecraft.class_339;
import net.minecraft.class_364;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_525;
import net.minecraft.class_5293;
import net.minecraft.class_5317;
import net.minecraft.class_7145;
import net.minecraft.class_7193;
import net.minecraft.class_7924;
import net.minecraft.class_8100;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;

/**
 * The screen checks of {@link ClientJobsTest}, run inside the example host's class loader on the client the host ran
 * (after its run: the title screen's side of the client).
 */
public final class ClientJobsChecks {
    /**
     * Holds only static checks, so no instance is ever made.
     */
    private ClientJobsChecks() {
    }

    /** The config screen factory, where the config screen API looks, gives the mod's config screen. */
    public static void configScreen() {
        class_310 client = class_310.method_1551();
        // orElseThrow fails with NoSuchElementException when nothing is registered under the mod
        // id. The factory is called with null as its second argument.
        class_437 screen = ConfigScreenFactoryRegistry.INSTANCE.get("lordalix").orElseThrow().apply("lordalix", null);
        client.method_1507(screen);
        // assertInstanceOf returns the object it checked, so the mod id is read from the same
        // screen that field_1755 holds after the call above.
        assertEquals("lordalix", assertInstanceOf(ConfigurationScreen.class, client.field_1755).modId());
        client.method_1507(null);
    }

    /**
     * Create World: the screen hook picks the Earth preset; its editor ("Customize") is the Earth setup screen, and
     * that screen's globe button opens the globe picker.
     */
    public static void earthSetup() {
        class_310 client = class_310.method_1551();
        // A registry built here with only two presets, each backed by an empty map, so the screen
        // has exactly one preset besides the Earth one to pick.
        class_2370<class_7145> presets = new class_2370<>(class_7924.field_41250);
        var normal = presets.register(class_5317.field_25050.method_29177(), new class_7145(Map.of()));
        var earth = presets.register(EarthWorlds.PRESET.method_29177(), new class_7145(Map.of()));
        // class_5317.field_25050's entry is listed first, so finding the Earth preset picked below
        // shows it was chosen by the screen hook rather than by coming first.
        class_8100 creator = new class_8100(List.of(new class_8100.class_8101(normal), new class_8100.class_8101(earth)));
        class_525 create = new class_525(null, creator);
        client.method_1507(create);
        // The pick is read only after the screen has been handed to the client, which is where the
        // hook is expected to act.
        assertTrue(creator.method_48730().comp_1238().method_40225(EarthWorlds.PRESET), "the Earth preset is picked");

        // method_48731 gives null when the picked preset has no editor; the assertion turns that
        // into a named failure instead of a NullPointerException on the next call.
        class_5293 customize = creator.method_48731();
        assertNotNull(customize, "the Earth preset has an editor");
        client.method_1507(customize.createEditScreen(create, new class_7193()));
        EarthSetupScreen setup = assertInstanceOf(EarthSetupScreen.class, client.field_1755);
        press(setup, "lordalix.setup.globe");
        assertInstanceOf(EarthGlobeScreen.class, client.field_1755);
        client.method_1507(null);
    }

    /**
     * Presses the first class_4185 child whose message text equals the key string itself, and
     * stops there. A button whose text reads differently from the key is never matched. When no
     * child matches, it throws an AssertionError naming the screen.
     */
    private static void press(class_437 screen, String key) {
        for (class_364 child : screen.method_25396()) {
            if (child instanceof class_4185 button && ((class_339) button).method_25369().getString().equals(key)) {
                button.method_25306();
                return;
            }
        }
        throw new AssertionError("no button " + key + " on " + screen);
    }
}
