// Stand-in for Minecraft's per-section storage (intermediary class_4180): sections of a world, made on demand and kept in
// memory (the stand-in reads none from disk, so a column it loads has empty sections).
package net.minecraft;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet;
import java.util.Optional;
import java.util.function.Function;

public class class_4180<R> {
    private final Long2ObjectMap<Optional<R>> field_18692 = new Long2ObjectOpenHashMap<>();
    /**
     * Sections are only gathered here as dirty; nothing in this stub ever writes them out, whereas
     * Minecraft saves them.
     */
    private final LongLinkedOpenHashSet field_18693 = new LongLinkedOpenHashSet();
    private final Function<Runnable, R> field_18695;
    protected final class_5539 field_27240;

    public class_4180(Function<Runnable, R> factory, class_5539 heightAccessor) {
        this.field_18695 = factory;
        this.field_27240 = heightAccessor;
    }

    /** The section when its column was loaded (maybe empty), else null. */
    protected Optional<R> method_19293(long section) {
        return field_18692.get(section);
    }

    protected boolean method_19292(long section) {
        return field_27240.method_31601(class_4076.method_18688(class_4076.method_18689(section)));
    }

    protected Optional<R> method_19294(long section) {
        if (method_19292(section)) {
            return Optional.empty();
        }
        Optional<R> held = method_19293(section);
        if (held != null) {
            return held;
        }
        method_19289(new class_1923(class_4076.method_18686(section), class_4076.method_18690(section)));
        held = method_19293(section);
        if (held == null) {
            throw new IllegalStateException();
        }
        return held;
    }

    /** Loads a column: nothing is stored on disk, so each of its sections in the build height starts empty. */
    private void method_19289(class_1923 chunk) {
        for (int y = field_27240.method_32891(); y < field_27240.method_31597(); y++) {
            field_18692.putIfAbsent(class_4076.method_18685(chunk.field_9181, y, chunk.field_9180), Optional.empty());
        }
    }

    protected R method_19295(long section) {
        if (method_19292(section)) {
            throw new IllegalArgumentException("sectionPos out of bounds");
        }
        Optional<R> held = method_19294(section);
        if (held.isPresent()) {
            return held.get();
        }
        R made = field_18695.apply(() -> method_19288(section));
        field_18692.put(section, Optional.of(made));
        return made;
    }

    protected void method_19288(long section) {
        Optional<R> held = method_19293(section);
        if (held != null && held.isPresent()) {
            field_18693.add(section);
        }
    }
}
