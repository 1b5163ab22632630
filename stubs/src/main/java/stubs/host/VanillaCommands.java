// The example host's few vanilla commands (a stand-in, not part of the mod): what a dedicated server registers before
// the mods' commands, cut down to the forms the Earth's jobs are set up with: team add and join, give, xp add levels,
// gamemode, setblock (a block's default state), save-all, weather rain. Operators only, as in vanilla.
package stubs.host;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import java.util.Collection;
import java.util.List;
import java.util.Locale;

import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1934;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2186;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_7923;

final class VanillaCommands {
    /** An item id, namespace and all: everything up to the next space. */
    private static final ArgumentType<String> ITEM = reader -> {
        // Unlike vanilla's item argument, no components or NBT in brackets are parsed. A token
        // like stone[...] is taken whole as the id and then fails as unknown. Upper case is
        // accepted because give lowercases the id first, where vanilla rejects it.
        int start = reader.getCursor();
        while (reader.canRead() && reader.peek() != ' ') reader.skip();
        return reader.getString().substring(start, reader.getCursor());
    };

    /** A block position: three words. */
    private static final ArgumentType<String> POSITION = reader -> {
        // Only whole numbers and ~ with a whole offset are read. Local ^ coordinates and decimal
        // offsets such as ~1.5 are rejected by setblock, unlike vanilla.
        int start = reader.getCursor();
        for (int word = 0; word < 3; word++) {
            if (word > 0) reader.expect(' ');
            while (reader.canRead() && reader.peek() != ' ') reader.skip();
        }
        return reader.getString().substring(start, reader.getCursor());
    };

    private VanillaCommands() {
    }

    static void register(CommandDispatcher<class_2168> dispatcher) {
        class_1802.field_8251.toString(); // the items registered
        dispatcher.register(class_2170.method_9247("team").requires(source -> source.method_9259(2))
                .then(class_2170.method_9247("add").then(class_2170.method_9244("team", StringArgumentType.word())
                        .executes(c -> {
                            String name = StringArgumentType.getString(c, "team");
                            if (c.getSource().method_9211().method_3845().method_1153(name) != null) {
                                throw fail("A team already exists by that name");
                            }
                            c.getSource().method_9211().method_3845().method_1171(name);
                            return tell(c, "Created team [" + name + "]");
                        })))
                .then(class_2170.method_9247("join").then(class_2170.method_9244("team", StringArgumentType.word())
                        .executes(c -> join(c, List.of(c.getSource().method_9207())))
                        .then(class_2170.method_9244("members", class_2186.method_9308())
                                .executes(c -> join(c, class_2186.method_9312(c, "members")))))));
        dispatcher.register(class_2170.method_9247("give").requires(source -> source.method_9259(2))
                .then(class_2170.method_9244("targets", class_2186.method_9308())
                        .then(class_2170.method_9244("item", ITEM)
                                .executes(c -> give(c, 1))
                                .then(class_2170.method_9244("count", IntegerArgumentType.integer(1, 6400))
                                        .executes(c -> give(c, IntegerArgumentType.getInteger(c, "count")))))));
        dispatcher.register(class_2170.method_9247("xp").requires(source -> source.method_9259(2))
                .then(class_2170.method_9247("add").then(class_2170.method_9244("targets", class_2186.method_9308())
                        .then(class_2170.method_9244("amount", IntegerArgumentType.integer())
                                .then(class_2170.method_9247("levels").executes(c -> {
                                    int levels = IntegerArgumentType.getInteger(c, "amount");
                                    Collection<class_3222> players = class_2186.method_9312(c, "targets");
                                    for (class_3222 player : players) player.method_7316(levels);
                                    return tell(c, "Gave " + levels + " experience levels to " + names(players));
                                }))))));
        var gamemode = class_2170.method_9247("gamemode").requires(source -> source.method_9259(2));
        for (class_1934 mode : class_1934.values()) {
            String name = switch (mode) {
                case field_9215 -> "survival";
                case field_9220 -> "creative";
                case field_9216 -> "adventure";
                case field_9219 -> "spectator";
            };
            gamemode.then(class_2170.method_9247(name)
                    .executes(c -> gamemode(c, mode, name, List.of(c.getSource().method_9207())))
                    .then(class_2170.method_9244("target", class_2186.method_9308())
                            .executes(c -> gamemode(c, mode, name, class_2186.method_9312(c, "target")))));
        }
        dispatcher.register(gamemode);
        dispatcher.register(class_2170.method_9247("setblock").requires(source -> source.method_9259(2))
                .then(class_2170.method_9244("pos", POSITION).then(class_2170.method_9244("block", ITEM)
                        .executes(VanillaCommands::setblock))));
        dispatcher.register(class_2170.method_9247("weather").requires(source -> source.method_9259(2))
                .then(class_2170.method_9247("rain").executes(VanillaCommands::rain)));
        dispatcher.register(class_2170.method_9247("save-all").requires(source -> source.method_9259(4))
                .executes(c -> saveAll(c, false))
                .then(class_2170.method_9247("flush").executes(c -> saveAll(c, true))));
    }

    /** {@code setblock <x y z> <block>}: each coordinate a whole number, or {@code ~} with an offset from the source. */
    private static int setblock(CommandContext<class_2168> c) throws CommandSyntaxException {
        String[] at = c.getArgument("pos", String.class).split(" ");
        class_243 from = c.getSource().method_9222();
        double[] origin = {from.field_1352, from.field_1351, from.field_1350};
        int[] xyz = new int[3];
        for (int i = 0; i < 3; i++) {
            try {
                xyz[i] = at[i].startsWith("~") ? (int) Math.floor(origin[i]) + (at[i].length() > 1
                        ? Integer.parseInt(at[i].substring(1)) : 0) : Integer.parseInt(at[i]);
            } catch (NumberFormatException notANumber) {
                throw fail("Expected a position, got '" + at[i] + "'");
            }
        }
        String block = c.getArgument("block", String.class);
        class_2960 id = class_2960.method_60654(block.toLowerCase(Locale.ROOT));
        if (!class_7923.field_41175.method_10250(id)) throw fail("Unknown block type '" + block + "'");
        class_2338 pos = new class_2338(xyz[0], xyz[1], xyz[2]);
        class_2680 state = class_7923.field_41175.method_10223(id).method_9564();
        if (c.getSource().method_9225().method_8320(pos) == state || !c.getSource().method_9225().method_8652(pos, state, 2)) {
            throw fail("Could not set the block");
        }
        return tell(c, "Changed the block at " + pos.method_10263() + ", " + pos.method_10264() + ", " + pos.method_10260());
    }

    /**
     * {@code weather rain}: rain in every world; the host tells whether it falls as rain where the source stands, and
     * the biome's temperature there.
     */
    private static int rain(CommandContext<class_2168> c) {
        // Rain is set in every world. Vanilla's weather command sets it only in the overworld,
        // with a duration.
        for (class_3218 level : c.getSource().method_9211().method_3738()) level.setRaining(true);
        class_3218 here = c.getSource().method_9225();
        class_2338 at = class_2338.method_49638(c.getSource().method_9222());
        System.out.println("[host] rain at " + at.method_10263() + ", " + at.method_10264() + ", " + at.method_10260()
                + " in " + here.method_27983().method_29177() + " (biome temperature "
                + here.method_23753(at).comp_349().method_8712() + "): " + here.method_8520(at));
        return tell(c, "Set the weather to rain");
    }

    private static int saveAll(CommandContext<class_2168> c, boolean flush) {
        tell(c, "Saving the game (this may take a moment!)");
        EarthHost.save(c.getSource().method_9211(), flush);
        return tell(c, "Saved the game");
    }

    private static int join(CommandContext<class_2168> c, Collection<class_3222> players) throws CommandSyntaxException {
        String name = StringArgumentType.getString(c, "team");
        var scoreboard = c.getSource().method_9211().method_3845();
        var team = scoreboard.method_1153(name);
        if (team == null) throw fail("Unknown team '" + name + "'");
        for (class_3222 player : players) scoreboard.method_1172(player.method_5820(), team);
        return tell(c, "Added " + names(players) + " to team [" + name + "]");
    }

    private static int give(CommandContext<class_2168> c, int count) throws CommandSyntaxException {
        String item = c.getArgument("item", String.class);
        class_2960 id = class_2960.method_60654(item.toLowerCase(Locale.ROOT));
        class_1792 kind = class_7923.field_41178.method_10250(id) ? class_7923.field_41178.method_10223(id) : null;
        if (kind == null) throw fail("Unknown item '" + item + "'");
        Collection<class_3222> players = class_2186.method_9312(c, "targets");
        for (class_3222 player : players) {
            // The whole count goes into one stack, so 100 stone is a single stack of 100. Vanilla
            // splits the count into stacks of the item's maximum size.
            class_1799 stack = new class_1799(kind, count);
            if (!player.method_31548().method_7394(stack)) player.method_7328(stack, false);
        }
        return tell(c, "Gave " + count + " [" + id.method_12832() + "] to " + names(players));
    }

    private static int gamemode(CommandContext<class_2168> c, class_1934 mode, String name, Collection<class_3222> players) {
        for (class_3222 player : players) {
            player.field_13974.setGameMode(mode, player.method_31549());
        }
        return tell(c, "Set " + names(players) + "'s game mode to " + name);
    }

    private static String names(Collection<class_3222> players) {
        return players.size() == 1 ? players.iterator().next().method_5820() : players.size() + " players";
    }

    private static int tell(CommandContext<class_2168> c, String text) {
        c.getSource().method_9226(() -> class_2561.method_43470(text), true);
        return 1;
    }

    private static CommandSyntaxException fail(String text) {
        return new SimpleCommandExceptionType(class_2561.method_43470(text)).create();
    }
}
