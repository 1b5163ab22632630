// Stand-in for Minecraft's chest block entity (intermediary class_2595): keeps its loot table and seed until opened.
package net.minecraft;

public class class_2595 extends class_2586 implements class_8934 {
    private class_5321<class_52> lootTable;
    private long lootTableSeed;

    public class_2595(class_2591<?> type, class_2338 pos, class_2680 state) {
        super(type, pos, state);
    }

    @Override
    public void method_11285(class_5321<class_52> lootTable, long seed) {
        this.lootTable = lootTable;
        this.lootTableSeed = seed;
    }

    @Override
    protected void method_11007(class_2487 tag, class_7225.class_7874 registries) {
        if (lootTable != null) {
            tag.method_10582("LootTable", lootTable.method_29177().toString());
            if (lootTableSeed != 0L) tag.method_10544("LootTableSeed", lootTableSeed);
        }
    }

    @Override
    protected void method_11014(class_2487 tag, class_7225.class_7874 registries) {
        // Only the loot table is read, while a Minecraft chest without one also reads its items,
        // which this stub never keeps.
        if (tag.method_10545("LootTable")) {
            lootTable = class_5321.method_29179(class_5321.method_29180(class_2960.method_60656("loot_table")),
                    class_2960.method_60654(tag.method_10558("LootTable")));
            lootTableSeed = tag.method_10537("LootTableSeed");
        }
    }
}
