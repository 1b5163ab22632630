// Stand-in for Minecraft's entity selector (intermediary class_2300): a player name, @s, @p, @a or @r, resolved against the
// server's players.
package net.minecraft;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class class_2300 {
    static final SimpleCommandExceptionType NOT_FOUND =
            new SimpleCommandExceptionType(class_2561.method_48321("argument.entity.notfound.player", "No player was found"));

    private final String text;
    private final boolean single;

    class_2300(String text, boolean single) {
        this.text = text;
        this.single = single;
    }

    public List<class_3222> method_9813(class_2168 source) throws CommandSyntaxException {
        List<class_3222> all = source.method_9211().method_3760().method_14571();
        List<class_3222> found = new ArrayList<>();
        switch (text) {
            case "@s" -> {
                if (source.method_44023() != null) found.add(source.method_44023());
            }
            case "@a" -> found.addAll(all);
            case "@p" -> all.stream().min(Comparator.comparingDouble(p -> p.method_19538().method_1025(source.method_9222())))
                    .ifPresent(found::add);
            case "@r" -> {
                if (!all.isEmpty()) found.add(all.get(source.method_9211().method_8409().method_43048(all.size())));
            }
            default -> {
                class_3222 named = source.method_9211().method_3760().method_14566(text);
                if (named != null) found.add(named);
            }
        }
        // A single-target argument keeps the first of several players here; the game rejects a
        // selector that can match several players for such an argument.
        if (single && found.size() > 1) found = List.of(found.get(0));
        return found;
    }

    public class_3222 method_9811(class_2168 source) throws CommandSyntaxException {
        List<class_3222> found = method_9813(source);
        if (found.isEmpty()) throw NOT_FOUND.create();
        return found.get(0);
    }
}
