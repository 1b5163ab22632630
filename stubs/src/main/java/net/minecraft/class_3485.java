// Stand-in for Minecraft's structure template manager (intermediary class_3485): vanilla templates are not rebuilt; it holds none.
package net.minecraft;

import java.util.Optional;

public class class_3485 {
    /** The template with that id: none are held. */
    public Optional<class_3499> method_15094(class_2960 id) {
        return Optional.empty();
    }
}
