// Stand-in for Minecraft's /place command (intermediary class_6852): places a feature, jigsaw, structure or template once
// the chunks it covers are loaded; vanilla jigsaw assembly, structure generation and template placing are not rebuilt, so
// those report their failure.
package net.minecraft;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.Optional;

public final class class_6852 {
    private static final SimpleCommandExceptionType ERROR_FEATURE_FAILED =
            new SimpleCommandExceptionType(class_2561.method_43471("commands.place.feature.failed"));
    private static final SimpleCommandExceptionType ERROR_JIGSAW_FAILED =
            new SimpleCommandExceptionType(class_2561.method_43471("commands.place.jigsaw.failed"));
    private static final SimpleCommandExceptionType field_39092 =
            new SimpleCommandExceptionType(class_2561.method_43471("commands.place.structure.failed"));
    private static final DynamicCommandExceptionType ERROR_TEMPLATE_INVALID =
            new DynamicCommandExceptionType(id -> class_2561.method_43469("commands.place.template.invalid", id));
    private static final SimpleCommandExceptionType ERROR_TEMPLATE_FAILED =
            new SimpleCommandExceptionType(class_2561.method_43471("commands.place.template.failed"));

    private class_6852() {
    }

    public static int method_39989(class_2168 source, class_6880.class_6883<class_2975<?, ?>> feature, class_2338 pos)
            throws CommandSyntaxException {
        class_3218 level = source.method_9225();
        class_2975<?, ?> configured = feature.comp_349();
        class_1923 chunk = new class_1923(pos);
        method_43647(level, new class_1923(chunk.field_9181 - 1, chunk.field_9180 - 1),
                new class_1923(chunk.field_9181 + 1, chunk.field_9180 + 1));
        if (!configured.method_12862(level, level.method_14178().method_12129(), level.method_8409(), pos)) {
            throw ERROR_FEATURE_FAILED.create();
        }
        String id = feature.method_40237().method_29177().toString();
        source.method_9226(() -> class_2561.method_43469("commands.place.feature.success", id, pos.method_10263(),
                pos.method_10264(), pos.method_10260()), true);
        return 1;
    }

    public static int method_43650(class_2168 source, class_6880<class_3785> pool, class_2960 target, int maxDepth,
            class_2338 pos) throws CommandSyntaxException {
        class_3218 level = source.method_9225();
        class_1923 chunk = new class_1923(pos);
        method_43647(level, chunk, chunk);
        // The pool, target and depth go unused; the game assembles the jigsaw from them after this
        // same chunk check and fails only when assembly does.
        throw ERROR_JIGSAW_FAILED.create();
    }

    public static int method_43654(class_2168 source, class_6880.class_6883<class_3195> structure, class_2338 pos)
            throws CommandSyntaxException {
        // Throws without checking chunks; the game first builds a start and, if it has pieces,
        // checks their chunks are loaded.
        throw field_39092.create();
    }

    public static int method_43919(class_2168 source, class_2960 id, class_2338 pos, class_2470 rotation, class_2415 mirror,
            float integrity, int seed) throws CommandSyntaxException {
        class_3218 level = source.method_9225();
        Optional<class_3499> found = level.method_14183().method_15094(id);
        if (found.isEmpty()) {
            throw ERROR_TEMPLATE_INVALID.create(id);
        }
        class_3499 template = found.get();
        class_2382 size = template.method_15160();
        method_43647(level, new class_1923(pos), new class_1923(pos.method_10069(size.method_10263(), size.method_10264(),
                size.method_10260())));
        // Rotation, mirror, integrity and seed go unused; the game places the template with them
        // and fails only when placing does.
        throw ERROR_TEMPLATE_FAILED.create();
    }

    /** Fails as not loaded when any chunk of the box is not loaded. */
    private static void method_43647(class_3218 level, class_1923 from, class_1923 to) throws CommandSyntaxException {
        if (class_1923.method_19281(from, to).anyMatch(chunk -> !level.method_8477(chunk.method_8323()))) {
            throw class_2262.field_10703.create();
        }
    }
}
