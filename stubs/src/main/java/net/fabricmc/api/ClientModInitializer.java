// Stand-in for Fabric Loader's API (not served by any registry): the client entrypoint a host calls.
package net.fabricmc.api;

/** A mod's {@code client} entrypoint; the host calls it once, after the main ones, on a client. */
@FunctionalInterface
public interface ClientModInitializer {

    void onInitializeClient();
}
