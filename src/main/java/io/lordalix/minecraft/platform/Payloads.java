/*
 * Registers payload types, each paired with a codec and a handler, for one direction of travel:
 * toClient handlers receive only the payload, while toServer handlers also receive a class_3222.
 */
package io.lordalix.minecraft.platform;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.class_3222;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/**
 * Both registration methods return a Payloads, so several registrations can be written as one
 * chained call.
 */
public interface Payloads {

    <T extends class_8710> Payloads toClient(class_8710.class_9154<T> type, class_9139<? super class_9129, T> codec, Consumer<T> handler);

    <T extends class_8710> Payloads toServer(class_8710.class_9154<T> type, class_9139<? super class_9129, T> codec, BiConsumer<T, class_3222> handler);

}
