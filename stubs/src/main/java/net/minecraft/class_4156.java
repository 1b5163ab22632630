// Stand-in for Minecraft's point of interest record (intermediary class_4156): a spot, its kind and its free tickets.
package net.minecraft;

public class class_4156 {
    private final class_2338 field_18492;
    private final class_6880<class_4158> field_18493;
    private int field_18494;
    private final Runnable field_18495;

    public class_4156(class_2338 pos, class_6880<class_4158> type, Runnable setDirty) {
        this.field_18492 = pos.method_10062();
        this.field_18493 = type;
        this.field_18494 = type.comp_349().comp_815();
        this.field_18495 = setDirty;
    }

    /** Takes a ticket; false when none is free. */
    protected boolean method_19137() {
        if (field_18494 <= 0) return false;
        field_18494--;
        field_18495.run();
        return true;
    }

    /** Gives a ticket back; false when all are free already. */
    protected boolean method_19138() {
        if (field_18494 >= field_18493.comp_349().comp_815()) return false;
        field_18494++;
        field_18495.run();
        return true;
    }

    public boolean method_19139() {
        return field_18494 > 0;
    }

    public boolean method_19140() {
        return field_18494 != field_18493.comp_349().comp_815();
    }

    public class_2338 method_19141() {
        return field_18492;
    }

    public class_6880<class_4158> method_19142() {
        return field_18493;
    }
}
