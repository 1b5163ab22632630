// Stand-in for Minecraft's GameMenuScreen (intermediary class_433): the pause menu with vanilla's buttons; only "back to game" and "quit" act.
package net.minecraft;

/**
 * Its six paired buttons do nothing in this stub, unlike Minecraft, where each opens a screen or a
 * link.
 */
public class class_433 extends class_437 {
    private final boolean showMenu;

    public class_433(boolean showMenu) {
        super(class_2561.method_43471(showMenu ? "menu.game" : "menu.paused"));
        this.showMenu = showMenu;
    }

    @Override
    protected void method_25426() {
        if (!showMenu) {
            return;
        }
        int x = field_22789 / 2 - 102;
        int y = field_22790 / 4 + 8;
        method_37063(class_4185.method_46430(class_2561.method_43471("menu.returnToGame"),
                button -> field_22787.method_1507(null)).method_46434(x, y, 204, 20).method_46431());
        String[][] pairs = {{"gui.advancements", "gui.stats"}, {"menu.sendFeedback", "menu.reportBugs"},
                {"menu.options", "menu.shareToLan"}};
        for (int row = 0; row < pairs.length; row++) {
            int rowY = y + 24 * (row + 1);
            method_37063(class_4185.method_46430(class_2561.method_43471(pairs[row][0]), button -> { })
                    .method_46434(x, rowY, 98, 20).method_46431());
            method_37063(class_4185.method_46430(class_2561.method_43471(pairs[row][1]), button -> { })
                    .method_46434(x + 106, rowY, 98, 20).method_46431());
        }
        method_37063(class_4185.method_46430(class_2561.method_43471("menu.returnToMenu"),
                button -> field_22787.method_18099()).method_46434(x, y + 96, 204, 20).method_46431());
    }
}
