// The example host's client (a stand-in, not part of the mod): the one client beside the host's server, ticked on
// the host's main thread; its player is the server's player, its commands go to the server unless a client command
// matches, and the server's payloads reach its receivers.
package stubs.host;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.brigadier.Command;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1267;
import net.minecraft.class_2172;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_339;
import net.minecraft.class_364;
import net.minecraft.class_4063;
import net.minecraft.class_433;
import net.minecraft.class_437;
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
    /** Payloads to the server by type, counted as the client sends them. */
    private final Map<String, Integer> sent = new HashMap<>();
    /** What the client showed the player besides its chat: command feedback, screens opened, F3 lines awaited. */
    private final List<String> shown = new CopyOnWriteArrayList<>();
    /** Where the chat and {@link #shown} stood at the last console line, for await. */
    private int chatMark, shownMark;
    private class_437 screen;
    /** Where frames ended at a GL call, each told once. */
    private final java.util.Set<String> glTold = new java.util.HashSet<>();

    /** The client, made before the client entrypoints run, as Minecraft's start makes it. */
    HostClient(Path gameDir) {
        minecraft = new class_310(gameDir.toFile());
        // No GL here: the client's thread is the render thread but holds no context, so the mod is told it is not on
        // one; and the player has the clouds off, as the mod's clouds (drawn last in the world) would end every frame
        // before the HUD and screen.
        RenderSystem.initRenderThread();
        RenderSystem.withoutContext();
        minecraft.field_1690.method_42528().method_41748(class_4063.field_18162);
    }

    void started() {
        ClientLifecycleEvents.CLIENT_STARTED.invoker().onClientStarted(minecraft);
    }

    /** Joins the server's world as its player: connection, world, player, payloads, client commands. */
    void join(MinecraftServer server, class_3222 player, class_7157 registryAccess) {
        class_634 connection = new class_634(minecraft, player.method_7334(), server.method_30611());
        connection.setCommandSink(command -> server.execute(
                () -> server.method_3734().method_44252(player.method_5671(), command)));
        // The world is built on the client thread, as the game does on its join packet: the client's cube world is
        // that thread's.
        class_3218 world = player.method_51469();
        class_243 at = player.method_19538();
        minecraft.execute(() -> enter(connection, world, at));
        // As in single player: the server is the client's own, and a frame follows each tick.
        minecraft.setServer(server, null);
        minecraft.setState(false, true, 20);
        server.execute(() -> {
            RootCommandNode<class_2172> tree = new RootCommandNode<>();
            usable(server.method_3734().method_9235().getRoot(), tree, player.method_5671());
            minecraft.execute(() -> connection.setCommandDispatcher(new CommandDispatcher<>(tree)));
        });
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
        ClientPlayNetworking.setServerSink(payload -> {
            sent.merge(payload.method_56479().comp_2242().toString(), 1, Integer::sum);
            server.execute(() -> ServerPlayNetworking.receive(payload, server, player));
        });
        commands = new CommandDispatcher<>();
        ClientCommandRegistrationCallback.EVENT.invoker().register(commands, registryAccess);
        ClientCommandManager.setActiveDispatcher(commands);
    }

    /**
     * The command tree as the server sends it to a player: the nodes the player may use, their shape only (no
     * requirements; a command where there was one, which the client never runs).
     */
    private static <S> void usable(CommandNode<S> from, CommandNode<class_2172> to, S source) {
        for (CommandNode<S> child : from.getChildren()) {
            if (!child.canUse(source)) continue;
            Command<class_2172> command = child.getCommand() == null ? null : context -> 0;
            CommandNode<class_2172> copy = child instanceof ArgumentCommandNode<S, ?> argument
                    ? new ArgumentCommandNode<>(argument.getName(), argument.getType(), command, each -> true, null)
                    : new LiteralCommandNode<>(child.getName(), command, each -> true);
            usable(child, copy, source);
            to.addChild(copy);
        }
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

    /** One client tick: the tasks handed to the client, between the tick events; then one frame. */
    void tick() {
        ClientTickEvents.START_CLIENT_TICK.invoker().onStartTick(minecraft);
        minecraft.runTasks();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(minecraft);
        frame();
        screenShown();
    }

    /** Tells a screen the client opened: its class, title and widgets. */
    private void screenShown() {
        if (minecraft.field_1755 == screen) return;
        screen = minecraft.field_1755;
        if (screen == null) {
            show("screen closed");
            return;
        }
        List<String> widgets = new ArrayList<>();
        for (class_364 child : screen.method_25396()) {
            widgets.add(child instanceof class_339 widget ? widget.method_25369().getString() : child.getClass().getSimpleName());
        }
        show("screen " + screen.getClass().getName() + " \"" + screen.method_25440().getString() + "\" " + widgets);
    }

    private void show(String line) {
        shown.add(line);
        System.out.println("[client] " + line);
    }

    /** Host: marks where the client's lines stand, at a console line. */
    void mark() {
        chatMark = minecraft.field_1705.method_1743().messages.size();
        shownMark = shown.size();
    }

    /**
     * Host: whether the client showed a line matching since the last mark: in its chat, its other lines, or (while
     * F3 is on) the debug screen's left column now, which is then told.
     */
    boolean seen(Pattern pattern) {
        List<class_2561> chat = minecraft.field_1705.method_1743().messages;
        for (int i = chatMark; i < chat.size(); i++) {
            if (pattern.matcher(chat.get(i).getString()).find()) return true;
        }
        for (int i = shownMark; i < shown.size(); i++) {
            if (pattern.matcher(shown.get(i)).find()) return true;
        }
        if (minecraft.method_53526().method_53536()) {
            for (String line : minecraft.method_53526().leftColumn()) {
                if (pattern.matcher(line).find()) {
                    show("F3 " + line);
                    return true;
                }
            }
        }
        return false;
    }

    /** Host: every line the client showed the player: its chat, then its other lines, each marked as the client's. */
    List<String> lines() {
        List<String> lines = new ArrayList<>();
        for (class_2561 line : minecraft.field_1705.method_1743().messages) lines.add("[client] " + line.getString());
        for (String line : shown) lines.add("[client] " + line);
        return lines;
    }

    /**
     * The host's key lines: {@code F3} toggles the debug screen (telling its left column when it opens);
     * {@code key <key>} presses a key (a letter or digit, F1 to F12, or Escape): every key binding on it, and
     * Escape with no screen open pauses the game. False for any other line.
     */
    private boolean keys(String line) {
        if (line.equals("F3")) {
            minecraft.method_53526().method_53537();
            if (minecraft.method_53526().method_53536()) {
                minecraft.method_53526().leftColumn().forEach(each -> show("F3 " + each));
            }
            return true;
        }
        if (!line.startsWith("key ")) return false;
        String name = line.substring(4).strip().toUpperCase(Locale.ROOT);
        int code = name.length() == 1 && Character.isLetterOrDigit(name.charAt(0)) ? name.charAt(0)
                : name.matches("F([1-9]|1[0-2])") ? 289 + Integer.parseInt(name.substring(1))
                : name.equals("ESCAPE") ? 256 : -1;
        if (code < 0) {
            show("no key " + name);
            return true;
        }
        int pressed = 0;
        for (class_304 binding : KeyBindingHelper.registered()) {
            // A binding is matched by its default key, so a binding the player has moved to
            // another key is still pressed by its old key. The game dispatches a key to the
            // bindings currently bound to it.
            if (binding.defaultKey().code() == code) {
                binding.method_23481(true);
                binding.method_23481(false);
                pressed++;
            }
        }
        if (code == 256) {
            // Escape: the open screen takes it (and closes), else the game pauses.
            if (minecraft.field_1755 != null) minecraft.field_1755.method_25404(256, 1, 0);
            else minecraft.method_1507(new class_433(true));
            screenShown();
        } else if (pressed == 0) {
            show("nothing is bound to " + name);
        }
        return true;
    }

    /**
     * One frame, as the game renderer draws it after a tick: the stand-in walks the world's stages without drawing.
     * There is no GL here (no LWJGL natives, no context), so a frame ends at the mod's first own GL call (the host
     * says where, once for each place); what the frame had pushed on the model-view stack is dropped with it.
     */
    private void frame() {
        try {
            minecraft.field_1773.method_3192(minecraft.method_60646(), true);
        } catch (LinkageError | RuntimeException failure) {
            if (!fromLwjgl(failure)) throw failure;
            RenderSystem.getModelViewStack().clear();
            StackTraceElement at = java.util.Arrays.stream(failure.getStackTrace())
                    .filter(frame -> !frame.getClassName().startsWith("org.lwjgl.")).findFirst().orElse(null);
            String where = at == null ? "?" : at.getClassName() + "." + at.getMethodName();
            if (glTold.add(where)) {
                System.out.println("[host] no GL here: the frame ends at a GL call in " + where + " (" + failure + ")");
            }
        }
    }

    /** Whether a failure is LWJGL's, without its natives: thrown in it, or naming it. */
    private static boolean fromLwjgl(Throwable failure) {
        for (Throwable cause = failure; cause != null; cause = cause.getCause()) {
            StackTraceElement[] at = cause.getStackTrace();
            if (at.length > 0 && at[0].getClassName().startsWith("org.lwjgl.")
                    || String.valueOf(cause.getMessage()).contains("lwjgl")) {
                return true;
            }
        }
        return false;
    }

    /** A typed command line: a host key line, a client command when one matches, else sent to the server. */
    void command(String line) {
        if (keys(line)) return;
        FabricClientCommandSource source = new FabricClientCommandSource() {
            @Override
            public void sendFeedback(class_2561 message) {
                // Command feedback goes only to the host's shown lines and standard output.
                // Fabric's client command source in the game adds it to the chat HUD instead, so
                // {@link #seen} finds it through {@link #shown} and not through the chat.
                show(message.getString());
            }

            @Override
            public void sendError(class_2561 message) {
                // Errors are shown as plain text, like feedback. Fabric's client source in the
                // game adds them to the chat in red.
                show(message.getString());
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
                // Every permission level passes here. The game's client command source asks the
                // client player's own permission level instead, so a client command's requires
                // check never fails in this host.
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
        show("payloads received: " + new TreeMap<>(received) + ", sent: " + new TreeMap<>(sent));
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(minecraft.field_1724.field_3944, minecraft);
        ClientCommandManager.setActiveDispatcher(null);
        ClientPlayNetworking.setServerSink(null);
        minecraft.method_18099();
    }
}
