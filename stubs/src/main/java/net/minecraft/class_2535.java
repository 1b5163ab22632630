// Stand-in for Minecraft's network connection (intermediary class_2535): an in-process (local) connection with no netty channel.
package net.minecraft;

import io.netty.channel.Channel;

public class class_2535 {
    private Channel field_11651;

    public boolean method_10756() {
        // Always true here, unlike Minecraft, which answers by whether the channel is a local
        // channel.
        return true;
    }
}
