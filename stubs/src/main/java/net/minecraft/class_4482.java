// Stand-in for Minecraft's bee nest block entity (intermediary class_4482): keeps its bees as saved tags.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_4482 extends class_2586 {
    private class_2499 bees = new class_2499();

    public class_4482(class_2591<?> type, class_2338 pos, class_2680 state) {
        super(type, pos, state);
    }

    @Override
    protected void method_11007(class_2487 tag, class_7225.class_7874 registries) {
        tag.method_10566("bees", bees.method_10707());
    }

    @Override
    protected void method_11014(class_2487 tag, class_7225.class_7874 registries) {
        bees = tag.method_10554("bees", 10);
    }

    // a bee kept in a nest (BeehiveBlockEntity.BeeData)
    public record class_9309(class_2487 comp_2426, int comp_2427, int comp_2428) {
        /** A bee that has been inside for no time and stays at least the given ticks. */
        public static class_9309 method_57584(int ticksInHive) {
            class_2487 entity = new class_2487();
            entity.method_10582("id", "minecraft:bee");
            return new class_9309(entity, ticksInHive, 2400);
        }
    }
}
