// Stand-in for Minecraft's BlockSoundGroup (intermediary class_2498): the sound groups blocks are told apart by (no sounds are played).
package net.minecraft;

public class class_2498 {
    public static final class_2498 field_11544 = new class_2498("stone");
    public static final class_2498 field_11547 = new class_2498("wood");
    public static final class_2498 field_11535 = new class_2498("grass");
    public static final class_2498 field_11548 = new class_2498("snow");
    public static final class_2498 field_11533 = new class_2498("metal");
    public static final class_2498 field_27204 = new class_2498("copper");
    public static final class_2498 field_22150 = new class_2498("netherite_block");
    public static final class_2498 field_29033 = new class_2498("deepslate");
    public static final class_2498 field_29034 = new class_2498("deepslate_bricks");
    public static final class_2498 field_29035 = new class_2498("deepslate_tiles");
    public static final class_2498 field_29036 = new class_2498("polished_deepslate");

    private final String name;

    /**
     * Takes only a name, unlike Minecraft's constructor, which takes a volume, a pitch and the
     * group's sound events.
     */
    public class_2498(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "BlockSoundGroup[" + name + "]";
    }
}
