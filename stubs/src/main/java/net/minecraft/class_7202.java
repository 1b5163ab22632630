// Stand-in for Minecraft's PendingUpdateManager (intermediary class_7202): block states the client predicted, kept by position until the server confirms their sequence.
package net.minecraft;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import java.util.Iterator;

public class class_7202 {
    private final Long2ObjectOpenHashMap<Pending> pending = new Long2ObjectOpenHashMap<>();
    /**
     * Never changes here, so every prediction is kept at sequence 0 and any upTo of 0 or more ends
     * them all; in the game it counts up with each prediction.
     */
    private int sequence;

    /** Remembers the server's state at a position before the client predicts over it. */
    public void method_41941(class_2338 pos, class_2680 state, class_746 player) {
        pending.compute(pos.method_10063(), (key, old) -> old != null ? old.withSequence(sequence)
                : new Pending(sequence, state, player.method_19538()));
    }

    /** Ends the predictions up to a sequence, putting the server's states back in the world. */
    public void method_41938(int upTo, class_638 world) {
        Iterator<Long2ObjectMap.Entry<Pending>> entries = pending.long2ObjectEntrySet().iterator();
        while (entries.hasNext()) {
            Long2ObjectMap.Entry<Pending> entry = entries.next();
            Pending update = entry.getValue();
            if (update.sequence <= upTo) {
                class_2338 pos = class_2338.method_10092(entry.getLongKey());
                entries.remove();
                world.method_41928(pos, update.state, 19);
            }
        }
    }

    private record Pending(int sequence, class_2680 state, class_243 playerPos) {
        Pending withSequence(int next) {
            return new Pending(next, state, playerPos);
        }
    }
}
