// Stand-in for Minecraft's fluid state (intermediary class_3610): its fluid, whether it is still, and its tags.
package net.minecraft;

public class class_3610 {
    private final class_3611 fluid;
    private final boolean still;

    class_3610(class_3611 fluid, boolean still) {
        this.fluid = fluid;
        this.still = still;
    }

    public class_3611 method_15772() {
        return fluid;
    }

    /** The block this fluid stands as (client addition). */
    public class_2680 method_15759() {
        return fluid == class_3612.field_15910 ? class_2246.field_10382.method_9564()
                : fluid == class_3612.field_15908 ? class_2246.field_10164.method_9564()
                : class_2246.field_10124.method_9564();
    }

    public boolean method_15769() {
        return fluid == class_3612.field_15906;
    }

    /** Whether the fluid is a source block (the stand-in keeps only sources). */
    public boolean method_15773() {
        return still;
    }

    public boolean method_15767(class_6862<class_3611> tag) {
        // Membership is fixed here: only water is in the water tag and only lava in the lava tag,
        // where Minecraft reads tags loaded from data packs.
        return tag == class_3486.field_15517 ? fluid == class_3612.field_15910
                : tag == class_3486.field_15518 && fluid == class_3612.field_15908;
    }

    /** Fluid random ticks (e.g. lava fire): not rebuilt, nothing happens. */
    public void method_15757(class_3218 world, class_2338 pos, class_5819 random) {
    }

    @Override
    public String toString() {
        return fluid + (still ? "" : "[empty]");
    }
}
