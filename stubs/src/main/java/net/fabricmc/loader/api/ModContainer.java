// Stand-in for Fabric Loader's API (not served by any registry): a loaded mod.
package net.fabricmc.loader.api;

import net.fabricmc.loader.api.metadata.ModMetadata;

/** One loaded mod. */
public interface ModContainer {

    ModMetadata getMetadata();
}
