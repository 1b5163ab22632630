/*
 * Fabric common entrypoint that wires the mod's shared logic to Fabric and Fabric API events. It
 * first preloads engine toggles, then registers config specs and payloads, and collects spawn
 * placement rules into a static map. World, tick, entity, command, server lifecycle and player
 * connection events are then forwarded to the matching handlers, with the ordering inside each
 * listener fixed by the calls. It also shares state with FabricPlatform by setting its server
 * field when the server starts and clearing it after it stops.
 */
package io.lordalix.minecraft.fabric;

import fuzs.forgeconfigapiport.fabric.api.neoforge.v4.NeoForgeConfigRegistry;
import fuzs.forgeconfigapiport.fabric.api.neoforge.v4.NeoForgeModConfigEvents;

import io.lordalix.minecraft.LordaLixMod;
import io.lordalix.minecraft.bug.BugReporting;
import io.lordalix.minecraft.cubic.CubicEvents;
import io.lordalix.minecraft.cubic.CubicPoiClaims;
import io.lordalix.minecraft.cubic.CubicSpawns;
import io.lordalix.minecraft.cubic.compat.SableWind;
import io.lordalix.minecraft.cubic.earth.ImageryCalibration;
import io.lordalix.minecraft.cubic.net.CubePayloads;
import io.lordalix.minecraft.cubic.play.EarthCompass;
import io.lordalix.minecraft.cubic.play.EarthConfig;
import io.lordalix.minecraft.cubic.play.EarthExplorer;
import io.lordalix.minecraft.cubic.play.EarthMemory;
import io.lordalix.minecraft.cubic.play.EarthWorlds;
import io.lordalix.minecraft.cubic.play.EngineToggles;
import io.lordalix.minecraft.cubic.portal.CubicTravel;

import java.util.IdentityHashMap;
import java.util.Map;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.entity.event.v1.ServerEntityWorldChangeEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerWorldEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1317;
import net.minecraft.class_2960;
import net.neoforged.fml.config.ModConfig;

/**
 * Fabric entrypoint.
 */
public final class LordaLixFabric implements ModInitializer {

    @Override
    public void onInitialize() {
        // Runs before any config is registered, reading from Fabric's config directory.
        EngineToggles.preload(FabricLoader.getInstance().getConfigDir());

        // Loading and reloading both run EarthConfig::apply, so the first load and later edits
        // take the same path.
        NeoForgeModConfigEvents.loading("lordalix").register(EarthConfig::apply);
        NeoForgeModConfigEvents.reloading("lordalix").register(EarthConfig::apply);
        // The client and common specs share the "lordalix" id that the listeners above and the
        // client config screen use.
        NeoForgeConfigRegistry.INSTANCE.register("lordalix",
                ModConfig.Type.CLIENT, EarthConfig.CLIENT_SPEC);
        NeoForgeConfigRegistry.INSTANCE.register("lordalix",
                ModConfig.Type.COMMON, EarthConfig.COMMON_SPEC);
        EarthConfig.setup();
        // Two separate FabricPayloads instances are made, one for CubePayloads and one for
        // EarthWorlds.
        CubePayloads.register(new FabricPayloads());
        EarthWorlds.payloads(new FabricPayloads());

        // Each rule reported by CubicSpawns is stored in SPAWN_RULES under its entity type; a
        // second rule for the same type replaces the first, since Map.put overwrites.
        CubicSpawns.placements(new CubicSpawns.Rules() {
            @Override
            public <T extends class_1297> void or(class_1299<T> type, class_1317.class_4306<T> rule) {
                SPAWN_RULES.put(type, rule);
            }
        });

        ServerWorldEvents.LOAD.register((server, level) -> CubicEvents.load(level));
        ServerWorldEvents.UNLOAD.register((server, level) -> CubicEvents.unload(level));
        // For each level at the end of its tick, CubicEvents runs before SableWind.
        ServerTickEvents.END_WORLD_TICK.register(level -> {
            CubicEvents.tick(level);
            SableWind.tick(level);
        });
        // Every entity loaded into a server world is passed to CubicPoiClaims.join.
        ServerEntityEvents.ENTITY_LOAD.register(CubicPoiClaims::join);

        // Registered in the default phase, so these commands exist before the EarthWorlds commands
        // below are added.
        CommandRegistrationCallback.EVENT.register((dispatcher, buildContext, environment) -> {
            CubicEvents.commands(dispatcher);
            ImageryCalibration.commands(dispatcher);
        });

        // The EarthWorlds commands register in a phase ordered after the default one.
        CommandRegistrationCallback.EVENT.addPhaseOrdering(Event.DEFAULT_PHASE, LAST);
        // The LAST phase runs after the default phase thanks to the ordering added just above;
        // without that ordering the phase would have no defined place.
        CommandRegistrationCallback.EVENT.register(LAST,
                (dispatcher, buildContext, environment) -> EarthWorlds.commands(dispatcher));

        ServerLifecycleEvents.SERVER_STARTING.register(server -> {
            // The server is published before EarthWorlds.aboutToStart, so currentServer is already
            // non-null during that call.
            FabricPlatform.server = server;
            EarthWorlds.aboutToStart(server);
        });
        // Started hooks run in a fixed order: EarthWorlds, then EarthAdmin, then EarthMemory.
        ServerLifecycleEvents.SERVER_STARTED.register(server -> {
            EarthWorlds.started(server);
            io.lordalix.minecraft.cubic.play.EarthAdmin.started(server);
            EarthMemory.started(server);
        });
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> io.lordalix.minecraft.cubic.play.EarthAdmin.stopping());
        // The server field is cleared last, so the stopped handlers before it can still read
        // currentServer.
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
            EarthWorlds.stopped();
            EarthCompass.stopped();
            EarthExplorer.stopped();
            io.lordalix.minecraft.cubic.play.EarthRules.stopped();
            FabricPlatform.server = null;
        });
        // Per-server tick work runs in the order EarthWorlds, EarthRules, EarthMemory, after the
        // per-world ticks registered above.
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            EarthWorlds.tick(server);
            io.lordalix.minecraft.cubic.play.EarthRules.tick(server);
            EarthMemory.tick(server);
        });
        // With Axiom present, pending Axiom cube work is flushed at the end of each server tick.
        if (FabricLoader.getInstance().isModLoaded("axiom")) {
            // Passes false here, while the client entrypoint passes true for its own flush.
            ServerTickEvents.END_SERVER_TICK
                    .register(server -> io.lordalix.minecraft.fabric.axiom.AxiomCubes.flush(false));
        }
        // Each join handler receives handler.field_14140, in the order EarthWorlds, EarthCompass,
        // EarthMemory.
        ServerPlayConnectionEvents.JOIN.register(
                (handler, sender, server) -> {
                    EarthWorlds.loggedIn(handler.field_14140);
                    io.lordalix.minecraft.cubic.play.EarthCompass.loggedIn(handler.field_14140);
                    EarthMemory.loggedIn(handler.field_14140);
                });
        // Only the new player object is passed on; the old player and the alive flag are unused.
        ServerPlayerEvents.AFTER_RESPAWN.register(
                (oldPlayer, newPlayer, alive) -> {
                    EarthWorlds.respawned(newPlayer);
                    io.lordalix.minecraft.cubic.play.EarthCompass.respawned(newPlayer);
                });
        ServerEntityWorldChangeEvents.AFTER_PLAYER_CHANGE_WORLD.register(
                (player, fromW, toW) -> {
                    // CubicTravel runs first and receives the keys of both the source and
                    // destination worlds, taken through method_27983.
                    CubicTravel.changedDimension(player, fromW.method_27983(), toW.method_27983());
                    EarthWorlds.changedDimension(player);
                    io.lordalix.minecraft.cubic.play.EarthCompass.changedDimension(player);
                });
        ServerPlayConnectionEvents.DISCONNECT.register(
                (handler, server) -> {
                    // Disconnect cleanup runs for EarthWorlds, EarthCompass, EarthExplorer and
                    // EarthRules, in that order.
                    EarthWorlds.loggedOut(handler.field_14140);
                    io.lordalix.minecraft.cubic.play.EarthCompass.loggedOut(handler.field_14140);
                    io.lordalix.minecraft.cubic.play.EarthExplorer.loggedOut(handler.field_14140);
                    io.lordalix.minecraft.cubic.play.EarthRules.loggedOut(handler.field_14140);
                });

        // Bug reporting is registered only when its dependency is present, as the method name
        // states.
        BugReporting.registerIfPresent();

        LordaLixMod.LOGGER.info("Earth Platform loaded");
    }

    /** Spawn placement rules collected from {@link CubicSpawns}, keyed by entity type. */
    public static final Map<class_1299<?>, class_1317.class_4306<?>> SPAWN_RULES = new IdentityHashMap<>();

    /** Command-registration phase ordered after the default phase. */
    private static final class_2960 LAST = class_2960.method_60655("lordalix", "last");
}
