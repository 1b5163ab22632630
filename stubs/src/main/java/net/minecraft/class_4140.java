// Stand-in for Minecraft's brain memory slot (intermediary class_4140): a named slot.
package net.minecraft;

public class class_4140<U> {
    public static final class_4140<class_4208> field_18438 = new class_4140<>("home");
    public static final class_4140<class_4208> field_18439 = new class_4140<>("job_site");
    public static final class_4140<class_4208> field_18440 = new class_4140<>("meeting_point");
    public static final class_4140<class_4208> field_25160 = new class_4140<>("potential_job_site");

    private final String name;

    private class_4140(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "minecraft:" + name;
    }
}
