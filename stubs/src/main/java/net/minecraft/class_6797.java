// Stand-in for Minecraft's placement rule (intermediary class_6797): vanilla rules are not rebuilt; their codec writes nothing.
package net.minecraft;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

public abstract class class_6797 {
    /**
     * Both directions always fail here; the game's codec dispatches on each rule's type to read
     * and write it.
     */
    public static final Codec<class_6797> field_35736 = new Codec<>() {
        @Override
        public <T> DataResult<T> encode(class_6797 input, DynamicOps<T> ops, T prefix) {
            return DataResult.error(() -> "Placement rules are not written by the stand-in: " + input);
        }

        @Override
        public <T> DataResult<Pair<class_6797, T>> decode(DynamicOps<T> ops, T input) {
            return DataResult.error(() -> "Placement rules are not read by the stand-in");
        }
    };
}
