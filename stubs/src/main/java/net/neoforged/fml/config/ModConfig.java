// Stand-in for NeoForge FML's ModConfig (not served by any registry): one registered config file of a mod.
package net.neoforged.fml.config;

import net.neoforged.neoforge.common.ModConfigSpec;

/** A mod's config file: its type, its spec and its file name under {@code config/}. */
public class ModConfig {
    private final Type type;
    private final ModConfigSpec spec;
    private final String modId;
    private final String fileName;

    public ModConfig(Type type, ModConfigSpec spec, String modId, String fileName) {
        this.type = type;
        this.spec = spec;
        this.modId = modId;
        this.fileName = fileName;
    }

    public Type getType() {
        return type;
    }

    /** The spec this file was built from; compare by identity. */
    public ModConfigSpec getSpec() {
        return spec;
    }

    public String getModId() {
        return modId;
    }

    /** The file name, such as {@code lordalix-common.toml}. */
    public String getFileName() {
        return fileName;
    }

    @Override
    public String toString() {
        return "ModConfig[" + modId + ", " + type + ", " + fileName + "]";
    }

    /** Where a config applies and when it loads. */
    public enum Type {
        /** Both sides, loaded at registration. */
        COMMON,
        /** The client only, loaded at registration on a client. */
        CLIENT,
        /** Per world on the server. */
        SERVER;

        /** The suffix of the default file name: {@code <modid>-<extension>.toml}. */
        public String extension() {
            return name().toLowerCase(java.util.Locale.ROOT);
        }
    }
}
