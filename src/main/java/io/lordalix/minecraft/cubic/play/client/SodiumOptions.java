/*
 * Registers the mod's client options on Sodium's video settings screen. registerConfigLate first
 * builds every option, each bound to an EarthConfig value for reading and writing and saved
 * through the client config spec, then puts them into named groups on one page. The toggles helper
 * adds to each group the client engine toggles that are marked for Sodium under that heading. The
 * small helpers at the end build the resource ids and translation keys the builders use, and
 * distance formats the far-terrain slider's label.
 */
package io.lordalix.minecraft.cubic.play.client;

import io.lordalix.minecraft.cubic.play.EarthConfig;
import io.lordalix.minecraft.cubic.play.EngineToggles;
import io.lordalix.minecraft.platform.ClientPlatform;

import java.util.Locale;

import net.caffeinemc.mods.sodium.api.config.ConfigEntryPoint;
import net.caffeinemc.mods.sodium.api.config.ConfigEntryPointForge;
import net.caffeinemc.mods.sodium.api.config.option.OptionFlag;
import net.caffeinemc.mods.sodium.api.config.option.OptionImpact;
import net.caffeinemc.mods.sodium.api.config.structure.ConfigBuilder;
import net.caffeinemc.mods.sodium.api.config.structure.OptionGroupBuilder;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;

@ConfigEntryPointForge("lordalix")
public final class SodiumOptions implements ConfigEntryPoint {
    @Override
    public void registerConfigLate(final ConfigBuilder builder) {
        // Far-terrain detail slider from 4 to 48 in steps of 1. Its label is the distance
        // EarthConfig derives from the value, not the raw number. Writes go through setDetail,
        // while reads come straight from FAR_DETAIL.
        final var detail = builder.createIntegerOption(SodiumOptions.id("far_distance"))
                .setName(shortName("distance"))
                .setTooltip(SodiumOptions.tooltip("farDetail"))
                .setRange(4, 48, 1)
                .setValueFormatter(value -> class_2561.method_43470(SodiumOptions.distance(value)))
                .setDefaultValue(11)
                .setImpact(OptionImpact.HIGH)
                .setBinding(EarthConfig::setDetail, EarthConfig.FAR_DETAIL::get)
                .setStorageHandler(EarthConfig.CLIENT_SPEC::save);
        // The enum values get their labels from Sharpness.getTranslatedName, and writes go through
        // setSharpness instead of setting FAR_SHARPNESS directly.
        final var sharpness = builder.createEnumOption(
                        SodiumOptions.id("far_sharpness"), EarthConfig.Sharpness.class)
                .setName(shortName("sharpness"))
                .setTooltip(SodiumOptions.tooltip("farSharpness"))
                .setElementNameProvider(EarthConfig.Sharpness::getTranslatedName)
                .setDefaultValue(EarthConfig.Sharpness.BALANCED)
                .setImpact(OptionImpact.HIGH)
                .setBinding(EarthConfig::setSharpness, EarthConfig.FAR_SHARPNESS::get)
                .setStorageHandler(EarthConfig.CLIENT_SPEC::save);
        // A value of 0 is labelled with the "options.off" key, and any other value uses the
        // framerate key with the number as its argument. The getter's integer division rounds
        // down, so a stored 62 reads as 60 and a stored 4 reads as 0, which shows as off.
        final var target = builder.createIntegerOption(SodiumOptions.id("far_target_fps"))
                .setName(shortName("targetFps"))
                .setTooltip(SodiumOptions.tooltip("farTargetFps"))
                .setRange(0, 240, 5)
                .setValueFormatter(value -> value == 0
                        ? class_2561.method_43471("options.off")
                        : class_2561.method_43469("options.framerate", value))
                .setDefaultValue(0)
                .setImpact(OptionImpact.VARIES)
                // stored values read back snapped to the slider's step
                .setBinding(value -> EarthConfig.FAR_TARGET_FPS.set(value),
                        () -> EarthConfig.FAR_TARGET_FPS.get() / 5 * 5)
                .setStorageHandler(EarthConfig.CLIENT_SPEC::save);
        // Range 0 to 8 with a plain number label. The restart flag tells Sodium that a change only
        // applies after the game restarts.
        final var textured = builder.createIntegerOption(SodiumOptions.id("far_textured_levels"))
                .setName(shortName("texturedLevels"))
                .setTooltip(SodiumOptions.tooltip("farTexturedLevels"))
                .setRange(0, 8, 1)
                .setValueFormatter(value -> class_2561.method_43470(Integer.toString(value)))
                .setDefaultValue(8)
                .setImpact(OptionImpact.MEDIUM)
                .setFlags(OptionFlag.REQUIRES_GAME_RESTART)
                .setBinding(EarthConfig.FAR_TEXTURED_LEVELS::set, EarthConfig.FAR_TEXTURED_LEVELS::get)
                .setStorageHandler(EarthConfig.CLIENT_SPEC::save);

        // Cloud height from 0 to 9000 in steps of 100. A value of 0 shows the vanilla-clouds label
        // and any other value shows metres. Reads round down to the step, so a stored 2550 shows
        // as 2500.
        final var clouds = builder.createIntegerOption(SodiumOptions.id("cloud_height"))
                .setName(shortName("cloudHeight"))
                .setTooltip(SodiumOptions.tooltip("cloudHeight"))
                .setRange(0, 9000, 100)
                .setValueFormatter(value -> value == 0
                        ? class_2561.method_43471("lordalix.sodium.vanillaClouds")
                        : class_2561.method_43470(value + " m"))
                .setDefaultValue(2500)
                .setImpact(OptionImpact.LOW)
                .setBinding(EarthConfig.CLOUD_HEIGHT::set,
                        () -> EarthConfig.CLOUD_HEIGHT.get() / 100 * 100)
                .setStorageHandler(EarthConfig.CLIENT_SPEC::save);
        // Writes go through setLayeredClouds, while reads come from LAYERED_CLOUDS.
        final var layered = builder.createBooleanOption(SodiumOptions.id("layered_clouds"))
                .setName(SodiumOptions.name("layeredClouds"))
                .setTooltip(SodiumOptions.tooltip("layeredClouds"))
                .setDefaultValue(false)
                .setImpact(OptionImpact.MEDIUM)
                .setBinding(EarthConfig::setLayeredClouds, EarthConfig.LAYERED_CLOUDS::get)
                .setStorageHandler(EarthConfig.CLIENT_SPEC::save);

        final var downloads = builder.createBooleanOption(SodiumOptions.id("show_downloads"))
                .setName(SodiumOptions.name("showDownloads"))
                .setTooltip(SodiumOptions.tooltip("showDownloads"))
                .setDefaultValue(true)
                .setImpact(OptionImpact.LOW)
                .setBinding(EarthConfig.SHOW_DOWNLOADS::set, EarthConfig.SHOW_DOWNLOADS::get)
                .setStorageHandler(EarthConfig.CLIENT_SPEC::save);
        final var preselect = builder.createBooleanOption(SodiumOptions.id("preselect_earth"))
                .setName(SodiumOptions.name("preselectEarth"))
                .setTooltip(SodiumOptions.tooltip("preselectEarth"))
                .setDefaultValue(true)
                .setImpact(OptionImpact.LOW)
                .setBinding(EarthConfig.PRESELECT_EARTH::set, EarthConfig.PRESELECT_EARTH::get)
                .setStorageHandler(EarthConfig.CLIENT_SPEC::save);

        // Not a stored option: the button switches the client to the config screen that
        // ClientPlatform builds, with the screen it was opened from as its parent.
        final var allSettings = builder.createExternalButtonOption(SodiumOptions.id("all_settings"))
                .setName(class_2561.method_43471("lordalix.sodium.allSettings"))
                .setTooltip(class_2561.method_43471("lordalix.sodium.allSettings.tooltip"))
                .setScreenConsumer(parent -> class_310.method_1551()
                        .method_1507(ClientPlatform.INSTANCE.configScreen(parent)));

        // Every option must be built before it is added here, and the groups appear in the order
        // they are added. The flying, nearby-blocks and compatibility groups have no fixed
        // options, so they hold only what toggles adds. The general group is not passed through
        // toggles, so it never gets engine toggles.
        builder.registerOwnModOptions()
                .setName("Earth Platform")
                .addPage(builder.createOptionPage()
                        .setName(class_2561.method_43471("lordalix.sodium.page"))
                        .addOptionGroup(SodiumOptions.toggles(builder, builder.createOptionGroup()
                                .setName(class_2561.method_43471("lordalix.sodium.farTerrain"))
                                .addOption(detail)
                                .addOption(sharpness)
                                .addOption(target)
                                .addOption(textured),
                                EngineToggles.Group.FAR_TERRAIN))
                        .addOptionGroup(SodiumOptions.toggles(builder, builder.createOptionGroup()
                                .setName(class_2561.method_43471("lordalix.sodium.flying")),
                                EngineToggles.Group.FLYING))
                        .addOptionGroup(SodiumOptions.toggles(builder, builder.createOptionGroup()
                                .setName(class_2561.method_43471("lordalix.sodium.sky"))
                                .addOption(clouds)
                                .addOption(layered),
                                EngineToggles.Group.SKY))
                        .addOptionGroup(SodiumOptions.toggles(builder, builder.createOptionGroup()
                                .setName(class_2561.method_43471("lordalix.sodium.nearbyBlocks")),
                                EngineToggles.Group.NEARBY_BLOCKS))
                        .addOptionGroup(SodiumOptions.toggles(builder, builder.createOptionGroup()
                                .setName(class_2561.method_43471("lordalix.sodium.compatibility")),
                                EngineToggles.Group.COMPATIBILITY))
                        .addOptionGroup(builder.createOptionGroup()
                                .setName(class_2561.method_43471("lordalix.sodium.general"))
                                .addOption(downloads)
                                .addOption(preselect)
                                .addOption(allSettings)));
    }

    /// Adds a Sodium option for each client toggle under the heading that Sodium shows,
    /// bound to the toggle's config value.
    private static OptionGroupBuilder toggles(
            ConfigBuilder builder, OptionGroupBuilder group, EngineToggles.Group heading
    ) {
        // Only client-side toggles under the given heading are visited, and of those only the ones
        // whose sodium() flag is set become options.
        for (final var toggle : EngineToggles.of(EngineToggles.Side.CLIENT, heading)) {
            if (!toggle.sodium()) continue;
            // One config value per toggle: the option writes with set and reads back with getRaw.
            final var value = EarthConfig.toggle(toggle);
            // The option id comes from the toggle's sodiumId. The name and tooltip share the
            // toggle's lang key, with ".tooltip" added for the tooltip.
            final var option = builder.createBooleanOption(SodiumOptions.id(toggle.sodiumId()))
                    .setName(class_2561.method_43471(toggle.langKey()))
                    .setTooltip(class_2561.method_43471(toggle.langKey() + ".tooltip"))
                    .setDefaultValue(toggle.defaultValue())
                    .setImpact(OptionImpact.VARIES)
                    .setBinding(value::set, value::getRaw)
                    .setStorageHandler(EarthConfig.CLIENT_SPEC::save);
            // The restart flag is set only for toggles whose timing is RESTART. All other toggles
            // carry no flag.
            if (toggle.when() == EngineToggles.When.RESTART) option.setFlags(OptionFlag.REQUIRES_GAME_RESTART);
            group.addOption(option);
        }
        // Returns the same group it was given, so the call can sit inline inside addOptionGroup.
        return group;
    }

    /**
     * Turns the detail value into the kilometre distance from EarthConfig, then converts it to
     * miles by multiplying by 0.621371 and rounding. For example, 100 km becomes "100 km (62 mi)".
     * Locale.ROOT keeps the digits the same whatever locale the client uses.
     */
    static String distance(final int detail) {
        final int km = EarthConfig.distanceKm(detail);
        return String.format(Locale.ROOT, "%d km (%d mi)", km, Math.round(km * 0.621371));
    }

    /**
     * Every option id uses the "lordalix" namespace, with the given path.
     */
    private static class_2960 id(final String path) {
        return class_2960.method_60655("lordalix", path);
    }

    /// titles under the Sodium screen's own translation keys
    private static class_2561 shortName(final String key) {
        return class_2561.method_43471("lordalix.sodium." + key);
    }

    /**
     * These names and all the tooltips use the configuration keys, while shortName uses the keys
     * under "lordalix.sodium."; tooltip only adds ".tooltip" to the configuration key.
     */
    private static class_2561 name(final String key) {
        return class_2561.method_43471("lordalix.configuration." + key);
    }

    private static class_2561 tooltip(final String key) {
        return class_2561.method_43471("lordalix.configuration." + key + ".tooltip");
    }
}
