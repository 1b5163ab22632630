// Stand-in for Fabric API's client commands (not served by any registry): builders and the active client dispatcher.
package net.fabricmc.fabric.api.client.command.v2;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;

/** Client command helpers. */
public final class ClientCommandManager {
    private static volatile CommandDispatcher<FabricClientCommandSource> activeDispatcher;

    private ClientCommandManager() {
    }

    /** The dispatcher of the client's commands while connected, else null. */
    public static CommandDispatcher<FabricClientCommandSource> getActiveDispatcher() {
        return activeDispatcher;
    }

    /**
     * Host: sets the client dispatcher after firing {@link ClientCommandRegistrationCallback} with
     * it; a console line runs there first and goes to the server only when no client command matches.
     */
    public static void setActiveDispatcher(CommandDispatcher<FabricClientCommandSource> dispatcher) {
        activeDispatcher = dispatcher;
    }

    public static LiteralArgumentBuilder<FabricClientCommandSource> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<FabricClientCommandSource, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }
}
