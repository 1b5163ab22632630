// Stand-in for Fabric Loader's API (not served by any registry): a mod's version.
package net.fabricmc.loader.api;

/** A mod version. */
public interface Version {

    /** The version as written in {@code fabric.mod.json}. */
    String getFriendlyString();
}
