// Stand-in for Minecraft's damage source (intermediary class_1282): the kind of damage, by its message id, and who caused it.
package net.minecraft;

public class class_1282 {
    private final String msgId;
    private final class_1297 attacker;

    public class_1282(String msgId, class_1297 attacker) {
        this.msgId = msgId;
        this.attacker = attacker;
    }

    @Override
    public String toString() {
        return "DamageSource(" + msgId + ")";
    }
}
