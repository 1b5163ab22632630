// Stand-in for Fabric Loader's API (not served by any registry): the common entrypoint a host calls.
package net.fabricmc.api;

/** A mod's {@code main} entrypoint; the host calls it once at start. */
@FunctionalInterface
public interface ModInitializer {

    void onInitialize();
}
