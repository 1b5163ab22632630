// Stand-in for Fabric Loader's API (not served by any registry): what fabric.mod.json says about a mod.
package net.fabricmc.loader.api.metadata;

import net.fabricmc.loader.api.Version;

/** A mod's id, version and name. */
public interface ModMetadata {

    String getId();

    Version getVersion();

    String getName();
}
