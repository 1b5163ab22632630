// Stand-in for Minecraft's InGameHud (intermediary class_329): the overlay message and its time, the chat and the debug HUD; drawing does nothing (then the HUD callback runs), the overlay message is printed.
package net.minecraft;

import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;

public class class_329 {
    private final class_310 client;
    private final class_338 chatHud = new class_338();
    private final class_340 debugHud;
    private class_2561 field_2018;
    private int field_2041;

    public class_329(class_310 client) {
        this.client = client;
        this.debugHud = new class_340(client);
    }

    /** Shows a message over the hotbar for 60 ticks (and prints it). */
    public void method_1758(class_2561 message, boolean tinted) {
        // The tinted flag is ignored here. Minecraft uses it to cycle the message's colour while
        // it shows.
        this.field_2018 = message;
        this.field_2041 = 60;
        System.out.println("[ACTION BAR] " + message.getString());
    }

    /** Draws the HUD (nothing here) unless it is hidden; Fabric API's HUD callback follows (its mixin, done here). */
    public void method_1753(class_332 context, class_9779 tickCounter) {
        if (client.field_1690.field_1842) {
            return;
        }
        HudRenderCallback.EVENT.invoker().onHudRender(context, tickCounter);
    }

    public class_338 method_1743() {
        return chatHud;
    }

    public class_340 method_53531() {
        return debugHud;
    }
}
