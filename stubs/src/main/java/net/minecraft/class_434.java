// Stand-in for Minecraft's DownloadingTerrainScreen (intermediary class_434): only its reason for a new level, which the client's level setter takes.
package net.minecraft;

public class class_434 {
    /** Why the client enters a level; the host's joins and respawns are all "other". */
    public enum class_9678 {
        field_51489
    }
}
