// Stand-in for Minecraft's world save folder (intermediary class_5218): a relative folder name.
package net.minecraft;

public final class class_5218 {
    public static final class_5218 field_24188 = new class_5218(".");

    private final String relativePath;

    private class_5218(String relativePath) {
        this.relativePath = relativePath;
    }

    public String method_27423() {
        return relativePath;
    }
}
