// Stand-in for NeoForge's ConfigurationScreen (not served by any registry): the generated config screen of a mod, not drawn here.
package net.neoforged.neoforge.client.gui;

import net.minecraft.class_2561;
import net.minecraft.class_437;

/** The config screen listing a mod's config files; rendering is not reproduced. */
public class ConfigurationScreen extends class_437 {
    private final String modId;
    private final class_437 parent;

    /**
     * This screen takes a mod id, while the real screen takes the mod's container.
     */
    public ConfigurationScreen(String modId, class_437 parent) {
        super(class_2561.method_43470(modId));
        this.modId = modId;
        this.parent = parent;
    }

    /** The mod whose configs this screen shows. */
    public String modId() {
        return modId;
    }

    /** The screen to go back to. */
    public class_437 parent() {
        return parent;
    }
}
