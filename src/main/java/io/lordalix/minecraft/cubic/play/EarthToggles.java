/*
 * The /earth settings command, built from three tables of config entries: on/off switches, bounded
 * whole numbers and validated strings. Each entry becomes a subcommand that writes its value, and
 * the same tables drive the clickable listing. Every successful set goes through saved(). saved()
 * writes the config file, then calls changed() to apply the new state to the running server, then
 * reports back. Only sources passing EarthCommands.op reach any of it.
 */
package io.lordalix.minecraft.cubic.play;

import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import io.lordalix.minecraft.LordaLixMod;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.class_124;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2568;
import net.minecraft.class_3222;
import net.minecraft.class_5250;
import net.minecraft.server.MinecraftServer;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * /earth settings: every server feature's switch in one place, listed
 * in words with clickable values. Saves through to the config file.
 */
final class EarthToggles {
	/**
	 * name is both the command word and the label in the listing; what is the description shown
	 * after it.
	 */
	private record Toggle(String name, ModConfigSpec.BooleanValue value, String what) {
	}

	/**
	 * min and max are checked in set(), not by the command parser, so an out-of-range value gets a
	 * message naming the allowed range.
	 */
	private record Number(String name, ModConfigSpec.IntValue value, int min, int max, String what) {
	}

	/**
	 * valid decides whether a value is accepted; rule is the wording shown when it is not.
	 */
	private record Text(String name, ModConfigSpec.ConfigValue<String> value, Predicate<String> valid, String rule, String what) {
	}

	private static final List<Toggle> TOGGLES = List.of(
			new Toggle("homes", EarthConfig.ANYONE_CAN_USE_HOMES, "players use /earth sethome, home and spawn"),
			new Toggle("warps", EarthConfig.WARPS, "players use /earth warp"),
			new Toggle("randomTrips", EarthConfig.RANDOM_TRIPS, "players use /earth random"),
			new Toggle("teleportRequests", EarthConfig.TELEPORT_REQUESTS, "players use /earth tpa and tpahere"),
			new Toggle("anyoneCanTravel", EarthConfig.ANYONE_CAN_TRAVEL, "players use /earth goto, visit and the travel map"),
			new Toggle("chooseStart", EarthConfig.PLAYERS_CHOOSE_START, "new players choose their start on the globe"),
			new Toggle("countryNames", EarthConfig.COUNTRY_NAMES, "\"Now entering <country>\" on screen"),
			new Toggle("playersOnMap", EarthConfig.SHOW_PLAYERS_ON_MAP, "other players as dots on the globe"),
			new Toggle("survivalMap", EarthConfig.SURVIVAL_MAP, "players open the map (N) and point compasses with it (/earth compass)"),
			new Toggle("whereOnEarth", EarthConfig.WHERE_ON_EARTH, "Where on Earth guessing rounds (/earth guess)"),
			new Toggle("races", EarthConfig.RACES, "races to famous places (/earth race)"),
			new Toggle("dailyRace", EarthConfig.DAILY_RACE, "a race every day"),
			new Toggle("webMap", EarthConfig.WEB_MAP, "the live web map"));

	private static final List<Number> NUMBERS = List.of(
			new Number("travelCost", EarthConfig.TRAVEL_LEVELS_PER_1000_KM, 0, 1000, "experience levels per 1000 km in survival"),
			new Number("travelCooldown", EarthConfig.TRAVEL_COOLDOWN, 0, 86400, "seconds between a survival player's trips"),
			new Number("webMapPort", EarthConfig.WEB_MAP_PORT, 1, 65535, "the web map's port"));

	/**
	 * An address is accepted exactly when EarthAdmin.webMapAddress returns non-null for it.
	 */
	private static final List<Text> TEXTS = List.of(
			new Text("webMapAddress", EarthConfig.WEB_MAP_ADDRESS,
					address -> EarthAdmin.webMapAddress(address) != null,
					"0.0.0.0 for every network, 127.0.0.1 for this computer only, or one of the server's own IP addresses",
					"where the web map answers (0.0.0.0 every network, 127.0.0.1 this computer only)"));

	private EarthToggles() {
	}

	static void register(LiteralArgumentBuilder<class_2168> root) {
		// Both the bare command and "settings <name>" with no value print the full list.
		LiteralArgumentBuilder<class_2168> settings = class_2170.method_9247("settings")
				.requires(EarthCommands::op)
				.executes(context -> list(context.getSource()));
		// "on", "off" and a boolean argument all lead to the same set() call.
		for (Toggle toggle : TOGGLES) {
			settings.then(class_2170.method_9247(toggle.name)
					.executes(context -> list(context.getSource()))
					.then(class_2170.method_9247("on").executes(context -> set(context.getSource(), toggle, true)))
					.then(class_2170.method_9247("off").executes(context -> set(context.getSource(), toggle, false)))
					.then(class_2170.method_9244("enabled", BoolArgumentType.bool())
							.executes(context -> set(context.getSource(), toggle,
									BoolArgumentType.getBool(context, "enabled")))));
		}
		for (Number number : NUMBERS) {
			settings.then(class_2170.method_9247(number.name)
					.executes(context -> list(context.getSource()))
					.then(class_2170.method_9244("value", IntegerArgumentType.integer(0))
							.executes(context -> set(context.getSource(), number,
									IntegerArgumentType.getInteger(context, "value")))));
		}
		for (Text text : TEXTS) {
			settings.then(class_2170.method_9247(text.name)
					.executes(context -> list(context.getSource()))
					.then(class_2170.method_9244("value", StringArgumentType.greedyString())
							.executes(context -> set(context.getSource(), text,
									StringArgumentType.getString(context, "value")))));
		}
		root.then(settings);
	}

	/**
	 * The result counts only the switches, though number and text lines are printed too.
	 */
	private static int list(class_2168 source) {
		source.method_9226(() -> class_2561.method_43470("Server features (click to switch; saved to lordalix-common.toml):")
				.method_27692(class_124.field_1065), false);
		for (Toggle toggle : TOGGLES) {
			boolean on = toggle.value.get();
			// The button for the current state is lit; the other is dimmed, and clicking it runs
			// the command for that state.
			class_5250 line = class_2561.method_43470("  ")
					.method_10852(button("ON", on, "/earth settings " + toggle.name + " on"))
					.method_10852(class_2561.method_43470(" "))
					.method_10852(button("OFF", !on, "/earth settings " + toggle.name + " off"))
					.method_10852(class_2561.method_43470(" " + toggle.name).method_27692(class_124.field_1068))
					.method_10852(class_2561.method_43470(": " + toggle.what).method_27692(class_124.field_1080));
			source.method_9226(() -> line, false);
		}
		for (Number number : NUMBERS) {
			String command = "/earth settings " + number.name + " ";
			// The click action here is field_11745, not the field_11750 used by the buttons.
			// Clicking puts "/earth settings <name> " into chat for the admin to finish instead of
			// running it.
			class_5250 line = class_2561.method_43470("  " + number.name + " = " + number.value.get())
					.method_27694(style -> style.method_10977(class_124.field_1068)
							.method_10958(new class_2558(class_2558.class_2559.field_11745, command))
							.method_10949(new class_2568(class_2568.class_5247.field_24342, class_2561.method_43470("Click to change"))))
					.method_10852(class_2561.method_43470(": " + number.what).method_27692(class_124.field_1080));
			source.method_9226(() -> line, false);
		}
		for (Text text : TEXTS) {
			String command = "/earth settings " + text.name + " ";
			class_5250 line = class_2561.method_43470("  " + text.name + " = " + text.value.get())
					.method_27694(style -> style.method_10977(class_124.field_1068)
							.method_10958(new class_2558(class_2558.class_2559.field_11745, command))
							.method_10949(new class_2568(class_2568.class_5247.field_24342, class_2561.method_43470("Click to change"))))
					.method_10852(class_2561.method_43470(": " + text.what).method_27692(class_124.field_1080));
			source.method_9226(() -> line, false);
		}
		return TOGGLES.size();
	}

	/**
	 * A lit button is bold, with one colour for ON and another for OFF; an unlit one uses a third
	 * colour. Hovering shows the command the button runs.
	 */
	private static class_2561 button(String text, boolean lit, String command) {
		return class_2561.method_43470("[" + text + "]").method_27694(style -> style
				.method_10977(lit ? (text.equals("ON") ? class_124.field_1060 : class_124.field_1061) : class_124.field_1063)
				.method_10982(lit)
				.method_10958(new class_2558(class_2558.class_2559.field_11750, command))
				.method_10949(new class_2568(class_2568.class_5247.field_24342, class_2561.method_43470(command))));
	}

	/**
	 * Any boolean is accepted, so switches need no validation.
	 */
	private static int set(class_2168 source, Toggle toggle, boolean on) {
		toggle.value.set(on);
		saved(source, toggle.name + " is " + (on ? "on" : "off") + ".");
		return 1;
	}

	private static int set(class_2168 source, Number number, int value) {
		if (value < number.min || value > number.max) {
			source.method_9213(class_2561.method_43470(number.name + " goes from " + number.min + " to " + number.max + "."));
			return 0;
		}
		number.value.set(value);
		saved(source, number.name + " is " + value + ".");
		return 1;
	}

	private static int set(class_2168 source, Text text, String value) {
		// Trimming happens before validation, so the stored value never keeps surrounding spaces.
		value = value.trim();
		if (!text.valid.test(value)) {
			source.method_9213(class_2561.method_43470(text.name + " must be " + text.rule + "."));
			return 0;
		}
		text.value.set(value);
		saved(source, text.name + " is " + value + ".");
		return 1;
	}

	private static void saved(class_2168 source, String message) {
		// The file is saved first, so a failure while applying is only logged. The setting stays
		// on disk and the success message is still sent, with the broadcast flag set, unlike the
		// listing lines.
		EarthConfig.COMMON_SPEC.save();
		try {
			changed(source.method_9211());
		} catch (RuntimeException failure) {
			LordaLixMod.LOGGER.warn("Applying the server settings failed", failure);
		}
		source.method_9226(() -> class_2561.method_43470(message).method_27692(class_124.field_1060), true);
	}

	/** Make a config save take effect on a live server, not just on disk. */
	static void changed(MinecraftServer server) {
		// Only switching off acts here: races and guessing rounds are ended. Switching them on
		// starts nothing. The web map is reconfigured on every call, whatever changed.
		if (!EarthConfig.RACES.get()) EarthRace.off(server);
		if (!EarthConfig.WHERE_ON_EARTH.get()) EarthGuess.end(server);
		EarthAdmin.webMap(server);
		// Resends the command tree to every online player, so requires() checks such as
		// EarthTeleports.allowed, which reads TELEPORT_REQUESTS, are evaluated again against the
		// new values.
		for (class_3222 player : server.method_3760().method_14571()) {
			server.method_3734().method_9241(player);
		}
	}
}
