// Stand-in for Minecraft's RenderTickCounter (intermediary class_9779): the fraction of a tick between two ticks.
package net.minecraft;

public interface class_9779 {
    float method_60637(boolean ignoreFreeze);

    /** The client's counter: the host sets the tick delta of each frame. */
    final class class_9781 implements class_9779 {
        private float tickDelta;

        @Override
        public float method_60637(boolean ignoreFreeze) {
            // ignoreFreeze is unused here, while the game's counter also takes tick freeze and
            // pause into account.
            return tickDelta;
        }

        /** Host: the fraction of a tick this frame sits at. */
        public void setTickDelta(float tickDelta) {
            this.tickDelta = tickDelta;
        }
    }
}
