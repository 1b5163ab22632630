// The example host's client (a stand-in, not part of the mod): the one client beside the host's server, ticked on
// the host's main thread; its player is the server's player, its commands go to the server unless a client command
// matches, and the server's payloads reach its receivers.
package stubs.host;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1267;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_634;
import net.minecraft.class_638;
import net.minecraft.class_6880;
import net.minecraft.class_746;
import net.minecraft.class_7157;
import net.minecraft.server.MinecraftServer;

final class HostClient {
    final class_310 minecraft;
    private CommandDispatcher<FabricClientCommandSource> commands;
    /** Payloads from the server by type, counted as the client takes them in. */
    private final Map<String, Integer> received = new HashMap<>();

    /** The client, made before the client entrypoints run, as Minecraft's start makes it. */
    HostClient(Path gameDir) {
        minecraft = new class_310(gameDir.toFile());
    }

    void started() {
        ClientLifecycleEvents.CLIENT_STARTED.invoker().onClientStarted(minecraft);
    }

    /** Joins the server's world as its player: connection, world, player, payloads, client commands. */
    void join(MinecraftServer server, class_3222 player, class_7157 registryAccess) {
        class_634 connection = new class_634(minecraft, player.method_7334(), server.method_30611());
        connection.setCommandSink(command -> server.execute(
                () -> server.method_3734().method_44252(player.method_5671(), command)));
        enter(connection, player.method_51469(), player.method_19538());
        ServerPlayNetworking.setClientSink((to, payload) -> minecraft.execute(() -> {
            received.merge(payload.method_56479().comp_2242().toString(), 1, Integer::sum);
            ClientPlayNetworking.receive(payload, minecraft, minecraft.field_1724);
        }));
        // A teleport reaches the client in order with the payloads: into another world as a respawn, then the position.
        player.setTeleportSink((respawn, position) -> minecraft.execute(() -> {
            if (respawn != null) {
                enter(connection, server.method_3847(respawn.dimension()), position);
                connection.method_11117(respawn);
            }
            minecraft.field_1724.method_5808(position.field_1352, position.field_1351, position.field_1350,
                    player.method_36454(), player.method_36455());
        }));
        ClientPlayNetworking.setServerSink(payload -> server.execute(() -> ServerPlayNetworking.receive(payload, server, player)));
        commands = new CommandDispatcher<>();
        ClientCommandRegistrationCallback.EVENT.invoker().register(commands, registryAccess);
        ClientCommandManager.setActiveDispatcher(commands);
    }

    /** The client's world and player in a server world, as joining or a respawn packet makes them. */
    private void enter(class_634 connection, class_3218 server, class_243 position) {
        class_638 world = new class_638(connection, new class_638.class_5271(class_1267.field_5802, false, true),
                server.method_27983(), class_6880.method_40223(server.method_8597()),
                10, 10, () -> null, minecraft.field_1769, false, server.method_8412());
        class_746 player = new class_746(minecraft, world, connection);
        player.method_5808(position.field_1352, position.field_1351, position.field_1350, 0, 0);
        minecraft.joinWorld(world, player);
    }

    /** One client tick: the tasks handed to the client, between the tick events. */
    void tick() {
        ClientTickEvents.START_CLIENT_TICK.invoker().onStartTick(minecraft);
        minecraft.runTasks();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(minecraft);
    }

    /** A typed command line: a client command when one matches, else sent to the server. */
    void command(String line) {
        FabricClientCommandSource source = new FabricClientCommandSource() {
            @Override
            public void sendFeedback(class_2561 message) {
                System.out.println("[client] " + message.getString());
            }

            @Override
            public void sendError(class_2561 message) {
                System.out.println("[client] " + message.getString());
            }

            @Override
            public class_310 getClient() {
                return minecraft;
            }

            @Override
            public class_746 getPlayer() {
                return minecraft.field_1724;
            }

            @Override
            public boolean method_9259(int level) {
                return true;
            }
        };
        ParseResults<FabricClientCommandSource> parse = commands.parse(line, source);
        if (parse.getNodes().isEmpty()) {
            minecraft.field_1724.field_3944.method_45730(line);
            return;
        }
        try {
            commands.execute(parse);
        } catch (CommandSyntaxException failure) {
            source.sendError(class_2561.method_43470(failure.getMessage()));
        }
    }

    void leave() {
        System.out.println("[client] payloads received: " + new TreeMap<>(received));
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(minecraft.field_1724.field_3944, minecraft);
        ClientCommandManager.setActiveDispatcher(null);
        ClientPlayNetworking.setServerSink(null);
        minecraft.joinWorld(null, null);
    }
}
