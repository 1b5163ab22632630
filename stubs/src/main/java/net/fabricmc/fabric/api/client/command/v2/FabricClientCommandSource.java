// Stand-in for Fabric API's client commands (not served by any registry): the source a client command runs for.
package net.fabricmc.fabric.api.client.command.v2;

import net.minecraft.class_2172;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_746;

/** Who runs a client command: the host's client and its player. */
public interface FabricClientCommandSource extends class_2172 {

    /** Shows a line to the player. */
    void sendFeedback(class_2561 message);

    /** Shows an error line to the player. */
    void sendError(class_2561 message);

    class_310 getClient();

    class_746 getPlayer();
}
