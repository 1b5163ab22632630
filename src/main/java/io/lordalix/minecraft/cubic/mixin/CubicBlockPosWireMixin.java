package io.lordalix.minecraft.cubic.mixin;

import io.netty.buffer.ByteBuf;

import net.minecraft.class_2338;
import net.minecraft.class_2540;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * The wire codec packs a block position into a long with 12 bits of Y, so
 * only Y values of -2048..2047 fit. Y values outside -2047..2047 are written
 * with the sentinel Y -2048 and restored from the following 32-bit int.
 */
@Mixin(class_2540.class)
abstract class CubicBlockPosWireMixin {

    /**
     * As an int this is -2048, the lowest value the 12-bit Y field holds. A real Y of -2048 must
     * therefore be escaped too.
     */
    private static final int ESCAPE = 0xFFFFF800; // sentinel Y, i.e. Y = -2048

    @Inject(method = "writeBlockPos(Lio/netty/buffer/ByteBuf;Lnet/minecraft/core/BlockPos;)V",
            at = @At("HEAD"), cancellable = true)
    private static void lordalix$writeTall(ByteBuf buf, class_2338 pos, CallbackInfo ci) {
        int y = pos.method_10264();

        // Example: Y 5000 is written as the long with Y -2048, followed by the int 5000, taking 12
        // bytes instead of 8. X and Z must still fit the packed long.
        if (y <= ESCAPE || y > 2047) {
            buf.writeLong(class_2338.method_10064(pos.method_10263(), ESCAPE, pos.method_10260()));
            buf.writeInt(y);
            ci.cancel();
        }
    }

    @Inject(method = "readBlockPos(Lio/netty/buffer/ByteBuf;)Lnet/minecraft/core/BlockPos;",
            at = @At("HEAD"), cancellable = true)
    private static void lordalix$readTall(ByteBuf buf, CallbackInfoReturnable<class_2338> cir) {
        long value = buf.readLong();
        int x = class_2338.method_10061(value);
        int y = class_2338.method_10071(value);
        int z = class_2338.method_10083(value);

        // The extra int is read whenever the packed Y is -2048, so both ends must use this codec
        // or the stream falls out of step.
        cir.setReturnValue(new class_2338(x, y == ESCAPE ? buf.readInt() : y, z));
    }
}
