// Stand-in for Fabric Loader's API (not served by any registry): one entrypoint with the mod that declared it.
package net.fabricmc.loader.api.entrypoint;

import net.fabricmc.loader.api.ModContainer;

/** An entrypoint object and the mod providing it. */
public interface EntrypointContainer<T> {

    T getEntrypoint();

    ModContainer getProvider();
}
