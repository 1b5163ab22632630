// Stand-in for Fabric Loader's API (not served by any registry): which side the game runs as.
package net.fabricmc.api;

/** The physical side: a game client or a dedicated server. */
public enum EnvType {
    CLIENT,
    SERVER
}
