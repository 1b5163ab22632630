// Stand-in for Minecraft's structure lookups of a world (intermediary class_5138): vanilla structures are not rebuilt, so
// no chunk holds structure starts or references and none are found.
package net.minecraft;

import it.unimi.dsi.fastutil.longs.LongSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Predicate;

public class class_5138 {
    private final class_1936 field_24404;

    public class_5138(class_1936 level) {
        this.field_24404 = level;
    }

    /** The structures referenced from the chunk at the spot, each with the chunks holding their starts: none here. */
    public Map<class_3195, LongSet> method_41037(class_2338 pos) {
        // Always empty, so method_38852 is always false and the lookups below find nothing;
        // vanilla reads the references stored in the chunk at that spot.
        return Map.of();
    }

    public boolean method_38852(class_2338 pos) {
        return !method_41037(pos).isEmpty();
    }

    /** The valid starts of the structure in the referenced chunks. */
    public void method_41032(class_3195 structure, LongSet references, Consumer<class_3449> consumer) {
        references.forEach(reference -> {
            class_3449 start = startAt(structure, class_1923.method_8325(reference), class_1923.method_8332(reference));
            if (start != null && start.method_16657()) consumer.accept(start);
        });
    }

    /** The starts of the structure referenced from the section's chunk. */
    public List<class_3449> method_38853(class_4076 section, class_3195 structure) {
        LongSet references = method_41037(new class_2338(section.method_18674() << 4, section.method_18683() << 4,
                section.method_18687() << 4)).get(structure);
        List<class_3449> found = new ArrayList<>();
        if (references != null) method_41032(structure, references, found::add);
        return found;
    }

    /** The starts of the wanted structures referenced from the chunk. */
    public List<class_3449> method_41035(class_1923 chunk, Predicate<class_3195> wanted) {
        List<class_3449> found = new ArrayList<>();
        for (Map.Entry<class_3195, LongSet> entry : method_41037(chunk.method_8323()).entrySet()) {
            if (wanted.test(entry.getKey())) method_41032(entry.getKey(), entry.getValue(), found::add);
        }
        return found;
    }

    /** The start of a structure held by a chunk: chunks hold none in the stand-in. */
    private class_3449 startAt(class_3195 structure, int chunkX, int chunkZ) {
        return null;
    }
}
