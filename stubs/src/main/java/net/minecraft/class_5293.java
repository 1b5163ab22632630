// Stand-in for Minecraft's LevelScreenProvider (intermediary class_5293): makes a world preset's editor screen.
package net.minecraft;

@FunctionalInterface
public interface class_5293 {
    class_437 createEditScreen(class_525 parent, class_7193 generatorOptionsHolder);
}
