// Stand-in for Minecraft's BlockBreakingInfo (intermediary class_3191): who breaks which block and how far along (0..9).
package net.minecraft;

/**
 * Minecraft's class defines equals and hashCode by actor id, while this stub keeps Object's.
 */
public class class_3191 implements Comparable<class_3191> {
    private final int actorNetworkId;
    private final class_2338 pos;
    private int stage;

    public class_3191(int actorNetworkId, class_2338 pos) {
        this.actorNetworkId = actorNetworkId;
        this.pos = pos;
    }

    public class_2338 method_13991() {
        return pos;
    }

    public void method_13987(int stage) {
        this.stage = Math.min(stage, 10);
    }

    @Override
    public int compareTo(class_3191 other) {
        return stage != other.stage ? Integer.compare(stage, other.stage)
                : Integer.compare(actorNetworkId, other.actorNetworkId);
    }
}
