/*
 * Fabric client entrypoint that connects client-only features to Fabric API client events. It
 * registers client payloads, the config screen factory and two key bindings, then forwards client
 * start, tick, disconnect, HUD render and screen init events to the client handlers in a fixed
 * order. An extra Axiom flush is added only when Axiom is loaded, and a client command is
 * registered for exporting performance data.
 */
package io.lordalix.minecraft.fabric;

import fuzs.forgeconfigapiport.fabric.api.neoforge.v4.client.ConfigScreenFactoryRegistry;

import io.lordalix.minecraft.cubic.client.CubicClient;
import io.lordalix.minecraft.cubic.client.Flawless;
import io.lordalix.minecraft.cubic.client.PerfExportCommand;
import io.lordalix.minecraft.cubic.play.client.EarthFlight;
import io.lordalix.minecraft.cubic.play.client.EarthPostcardScreen;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.fabricmc.loader.api.FabricLoader;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;

/** Fabric client entrypoint. */
public final class LordaLixFabricClient implements ClientModInitializer {

    @Override
    public void onInitializeClient() {
        // Client payload handlers are registered before any tick or connection event can use them.
        FabricPayloads.registerClient();
        // Uses the same "lordalix" id as the specs registered by the common entrypoint.
        ConfigScreenFactoryRegistry.INSTANCE.register("lordalix",
                (modId, parent) -> new ConfigurationScreen(modId, parent));
        // Both key bindings are registered during initialization, before the client has started.
        KeyBindingHelper.registerKeyBinding(EarthFlight.KEY);
        KeyBindingHelper.registerKeyBinding(EarthPostcardScreen.KEY);

        // Flawless.offer runs once the client has finished starting.
        ClientLifecycleEvents.CLIENT_STARTED.register(client -> Flawless.offer());

        // tickStart runs at the start of each client tick and CubicClient.tick at its end, so
        // per-tick client work is bracketed by the two calls.
        ClientTickEvents.START_CLIENT_TICK.register(client -> CubicClient.tickStart());
        // End-of-tick handlers run in a fixed order, starting with CubicClient and ending with
        // JetHud.
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            CubicClient.tick();
            io.lordalix.minecraft.cubic.compat.CubicCompat.tick();
            EarthFlight.clientTick();
            EarthPostcardScreen.clientTick();
            io.lordalix.minecraft.cubic.play.client.EarthCompassHud.tick();
            io.lordalix.minecraft.cubic.jet.JetHud.tick();
        });
        // With Axiom present, pending Axiom cube work is flushed on the client each tick.
        if (FabricLoader.getInstance().isModLoaded("axiom")) {
            // Passes true, while the server entrypoint passes false for its own flush.
            ClientTickEvents.END_CLIENT_TICK.register(
                    client -> io.lordalix.minecraft.fabric.axiom.AxiomCubes.flush(true));
        }
        // Reset client-side state on leaving the server.
        ClientPlayConnectionEvents.DISCONNECT.register(
                (handler, client) -> {
                    io.lordalix.minecraft.cubic.play.client.EarthPlayClient.loggedOut();
                    io.lordalix.minecraft.cubic.play.client.EarthCompassHud.loggedOut();
                    io.lordalix.minecraft.cubic.compat.CubicCompat.logout();
                });
        // Each HUD frame calls CubicClient.waiting first, then EarthPlayClient.hud, with the same
        // graphics object.
        HudRenderCallback.EVENT.register((graphics, delta) -> {
            CubicClient.waiting(graphics);
            io.lordalix.minecraft.cubic.play.client.EarthPlayClient.hud(graphics);
        });
        // Runs after each screen initializes; createWorld and pauseMenu each get the screen.
        ScreenEvents.AFTER_INIT.register((client, screen, w, h) -> {
            io.lordalix.minecraft.cubic.play.client.EarthPlayClient.createWorld(screen);
            // The button list is passed both as a list and as its add method, so pauseMenu can
            // read the existing buttons and append new ones.
            io.lordalix.minecraft.cubic.play.client.EarthPlayClient.pauseMenu(screen,
                    Screens.getButtons(screen), Screens.getButtons(screen)::add);
        });
        // Client-side perf export command.
        ClientCommandRegistrationCallback.EVENT.register(
                (dispatcher, registryAccess) -> PerfExportCommand.register(dispatcher));
    }
}
