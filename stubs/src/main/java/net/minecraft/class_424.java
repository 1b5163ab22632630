// Stand-in for Minecraft's MessageScreen (intermediary class_424): a screen showing one message.
package net.minecraft;

public class class_424 extends class_437 {
    public class_424(class_2561 text) {
        super(text);
    }

    @Override
    public boolean method_25422() {
        return false;
    }
}
