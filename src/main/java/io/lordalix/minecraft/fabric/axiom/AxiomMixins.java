/*
 * Plugin for Axiom mixins: onLoad builds the call table under runtime names, but only when the
 * axiom mod is present, and the other hooks depend on it running first. shouldApplyMixin answers
 * false while that table is empty, so no mixin of this config applies without Axiom. After
 * AxiomTargetsMixin has been applied, postApply walks every instruction of every method in the
 * target class. It rewrites each matching virtual or interface call in place into a static call on
 * AxiomCubes.
 */
package io.lordalix.minecraft.fabric.axiom;

import java.util.List;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.MappingResolver;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

/**
 * Axiom mixin plugin. Its mixins apply only when {@code axiom} is loaded. After
 * {@code AxiomTargetsMixin} is applied to a class, each virtual or interface call listed in
 * {@link #CALLS} is rewritten into a static call on {@link AxiomCubes}, which takes the former
 * receiver as its first argument.
 *
 * <p>The calls are listed by intermediary names and mapped to the runtime namespace with
 * {@code FabricLoader.getMappingResolver()} on load.
 */
public final class AxiomMixins implements IMixinConfigPlugin {
    /**
     * Internal name of AxiomCubes, set as the owner of every rewritten call.
     */
    private static final String BRIDGE = AxiomCubes.class.getName().replace('.', '/');
    private static final String HEIGHT = "net/minecraft/class_5539";

    /**
     * name and desc identify the call; receiver becomes the first parameter of the static; bridge
     * is the AxiomCubes method name; owner, when set, limits matches to calls with exactly that
     * owner.
     */
    private record Call(String name, String desc, String receiver, String bridge, String owner) {}

    private static final List<Call> CALLS = List.of(
        // class_5539 height/section surface.
        new Call("method_31607", "()I", HEIGHT, "minBuildHeight", null),
        new Call("method_31600", "()I", HEIGHT, "maxBuildHeight", null),
        new Call("method_31605", "()I", HEIGHT, "height", null),
        new Call("method_32891", "()I", HEIGHT, "minSection", null),
        new Call("method_31597", "()I", HEIGHT, "maxSection", null),
        new Call("method_32890", "()I", HEIGHT, "sectionsCount", null),
        new Call("method_31602", "(I)I", HEIGHT, "sectionIndex", null),
        new Call("method_31603", "(I)I", HEIGHT, "sectionIndexFromSectionY", null),
        new Call("method_31604", "(I)I", HEIGHT, "sectionYFromSectionIndex", null),
        new Call("method_31606", "(Lnet/minecraft/class_2338;)Z", HEIGHT, "isOutsideBuildHeight", null),
        new Call("method_31601", "(I)Z", HEIGHT, "isOutsideBuildHeight", null),
        // Chunk sections, blocks, block entities, heightmap, sky sources and light.
        new Call("method_38259", "(I)Lnet/minecraft/class_2826;", "net/minecraft/class_2791", "getSection", null),
        // Calls with an owner set match only when the call's owner is exactly that class.
        new Call("method_12256",
            "(IIILnet/minecraft/class_2680;Z)Lnet/minecraft/class_2680;", "net/minecraft/class_2826",
            "setBlockState", null),
        new Call("method_8320", "(Lnet/minecraft/class_2338;)Lnet/minecraft/class_2680;",
            "net/minecraft/class_2818", "chunkBlockState", "net/minecraft/class_2818"),
        new Call("method_12201",
            "(Lnet/minecraft/class_2338;Lnet/minecraft/class_2818$class_2819;)Lnet/minecraft/class_2586;",
            "net/minecraft/class_2818", "chunkBlockEntity", null),
        new Call("method_12041", "(Lnet/minecraft/class_2338;)V", "net/minecraft/class_2818",
            "removeBlockEntity", "net/minecraft/class_2818"),
        new Call("method_12216", "(Lnet/minecraft/class_2586;)V", "net/minecraft/class_2818",
            "setBlockEntity", "net/minecraft/class_2818"),
        new Call("method_31723", "(Lnet/minecraft/class_2586;)V", "net/minecraft/class_2818",
            "addAndRegisterBlockEntity", null),
        new Call("method_12597", "(IIILnet/minecraft/class_2680;)Z", "net/minecraft/class_2902",
            "updateHeightmap", null),
        new Call("method_51536", "(Lnet/minecraft/class_1922;III)Z", "net/minecraft/class_8528",
            "updateSkyLightSources", null),
        new Call("method_15551", "(Lnet/minecraft/class_4076;Z)V", "net/minecraft/class_3568",
            "updateSectionStatus", null),
        // Axiom's own member, matched only on its ServerLevelExt owner and left unmapped.
        new Call("axiom$getPendingLightUpdates", "(III)[S", "java/lang/Object",
            "pendingLightUpdates", "com/moulberry/axiom/hooks/ServerLevelExt"));

    /**
     * Stays empty unless onLoad ran with axiom present.
     */
    private List<Call> runtime = List.of();

    @Override
    public void onLoad(String mixinPackage) {
        if (!FabricLoader.getInstance().isModLoaded("axiom")) return;

        var names = FabricLoader.getInstance().getMappingResolver();
        this.runtime = CALLS.stream().map(call -> {
            // Entries that name no Minecraft class, such as Axiom's own hook, are kept unmapped as
            // written.
            if (!call.receiver.startsWith("net/minecraft/") && (call.owner == null || !call.owner.startsWith("net/minecraft/")))
                return call;
            // The method name is resolved against the owner if one is given, else against the
            // receiver; for example, method_31607 is resolved on class_5539.
            String owner = call.owner != null ? call.owner : call.receiver;
            String name = names.mapMethodName("intermediary", owner.replace('/', '.'), call.name, call.desc);
            return new Call(name, mapDesc(names, call.desc), mapClass(names, call.receiver), call.bridge,
                call.owner == null ? null : mapClass(names, call.owner));
        }).toList();
    }

    private static String mapClass(MappingResolver names, String internal) {
        return names.mapClassName("intermediary", internal.replace('/', '.')).replace('.', '/');
    }

    /**
     * Copies the descriptor and maps each class reference between 'L' and ';'. Jumping to the ';'
     * keeps letters inside a class name from being read as another 'L'. For example,
     * (Lnet/minecraft/class_2338;)Z maps only class_2338 and keeps the brackets and Z as they are.
     */
    private static String mapDesc(MappingResolver names, String desc) {
        var out = new StringBuilder();
        for (int i = 0; i < desc.length(); i++) {
            char c = desc.charAt(i);
            out.append(c);
            if (c == 'L') {
                int end = desc.indexOf(';', i);
                out.append(mapClass(names, desc.substring(i + 1, end))).append(';');
                i = end;
            }
        }
        return out.toString();
    }

    @Override
    public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        // Once the table is filled, every target of the config receives its mixins.
        return !this.runtime.isEmpty();
    }

    @Override
    public void postApply(String targetClassName, ClassNode target, String mixinClassName, IMixinInfo mixinInfo) {
        // Other mixins in this config get no call rewriting.
        if (!mixinClassName.endsWith(".AxiomTargetsMixin")) return;

        for (MethodNode method : target.methods)
            for (var insn = method.instructions.getFirst(); insn != null; insn = insn.getNext()) {
                if (!(insn instanceof MethodInsnNode call)) continue;
                // Static and special calls are left as they are.
                if (call.getOpcode() == Opcodes.INVOKESTATIC || call.getOpcode() == Opcodes.INVOKESPECIAL)
                    continue;

                for (Call c : this.runtime) {
                    // Entries without an owner match on name and descriptor alone, so a call
                    // through any receiver type with that signature is redirected.
                    if (!c.name.equals(call.name) || !c.desc.equals(call.desc)) continue;
                    if (c.owner != null && !c.owner.equals(call.owner)) continue;

                    call.setOpcode(Opcodes.INVOKESTATIC);
                    call.itf = false;
                    call.desc = "(L" + c.receiver + ";" + call.desc.substring(1);
                    call.owner = BRIDGE;
                    call.name = c.bridge;
                    // Only the first matching entry is applied, so list order decides between
                    // entries that share a name and descriptor.
                    break;
                }
            }
    }

    @Override public String getRefMapperConfig() { return null; }
    @Override public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {}
    @Override public List<String> getMixins() { return null; }
    @Override public void preApply(String targetClassName, ClassNode target, String mixinClassName, IMixinInfo mixinInfo) {}
}
