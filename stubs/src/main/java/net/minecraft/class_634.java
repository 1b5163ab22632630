// Stand-in for Minecraft's ClientPlayNetworkHandler (intermediary class_634): the player's profile, the registries and the server's command tree; commands go to a sink the host sets.
package net.minecraft;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class class_634 {
    private final class_310 client;
    private final GameProfile profile;
    private final class_5455 registries;
    /**
     * Starts empty, so nothing sees a command until the host sets the server's tree; vanilla
     * replaces it from the server's command tree packet.
     */
    private CommandDispatcher<class_2172> commandDispatcher = new CommandDispatcher<>();
    private Consumer<String> commandSink;
    /** Commands sent while no sink was set, in order. */
    public final List<String> sentCommands = new CopyOnWriteArrayList<>();

    public class_634(class_310 client, GameProfile profile, class_5455 registries) {
        this.client = client;
        this.profile = profile;
        this.registries = registries;
    }

    /** Host: where commands go (the server, run as this player). */
    public void setCommandSink(Consumer<String> commandSink) {
        this.commandSink = commandSink;
    }

    /** Host: the command tree the server sent for this player. */
    public void setCommandDispatcher(CommandDispatcher<class_2172> commandDispatcher) {
        this.commandDispatcher = commandDispatcher;
    }

    public GameProfile method_2879() {
        return profile;
    }

    public class_5455 method_29091() {
        return registries;
    }

    public CommandDispatcher<class_2172> method_2886() {
        return commandDispatcher;
    }

    /** Sends a command (without its slash) to the server. */
    public void method_45730(String command) {
        if (commandSink != null) {
            commandSink.accept(command);
        } else {
            sentCommands.add(command);
        }
    }

    /** The player respawned, perhaps in another world: the host has set the new world and player. */
    public void method_11117(class_2724 packet) {
    }
}
