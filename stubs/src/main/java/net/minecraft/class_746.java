// Stand-in for Minecraft's ClientPlayerEntity (intermediary class_746): the client's own player, with its network handler; messages go to the HUD.
package net.minecraft;

import com.mojang.authlib.GameProfile;
import java.util.Optional;

public class class_746 extends class_742 {
    protected final class_310 field_3937;
    public final class_634 field_3944;
    public class_744 field_3913 = new class_744();
    private class_4208 lastDeathPos;

    public class_746(class_310 client, class_638 world, class_634 networkHandler) {
        super(world, networkHandler.method_2879());
        this.field_3937 = client;
        this.field_3944 = networkHandler;
    }

    /** An overlay message goes over the hotbar, any other to the chat. */
    @Override
    public void method_7353(class_2561 message, boolean overlay) {
        if (overlay) {
            field_3937.field_1705.method_1758(message, false);
        } else {
            field_3937.field_1705.method_1743().method_1812(message);
        }
    }

    /** Host: where the player last died. */
    public void setLastDeathPos(class_4208 pos) {
        this.lastDeathPos = pos;
    }

    public Optional<class_4208> method_43122() {
        return Optional.ofNullable(lastDeathPos);
    }

    public boolean method_5765() {
        return method_5854() != null;
    }

    public void method_33574(class_243 pos) {
        method_5814(pos.field_1352, pos.field_1351, pos.field_1350);
    }
}
