// Stand-in for Minecraft's NBT read-size limit (intermediary class_2505): counts bytes read against a limit.
package net.minecraft;

public class class_2505 {
    /**
     * Nothing here adds to used or checks the limit, unlike Minecraft, which throws once reads
     * pass it.
     */
    private final long limit;
    private long used;

    public class_2505(long limit) {
        this.limit = limit;
    }

    public static class_2505 method_53898() {
        return new class_2505(Long.MAX_VALUE);
    }
}
