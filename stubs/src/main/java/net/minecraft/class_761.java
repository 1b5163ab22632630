// Stand-in for Minecraft's WorldRenderer (intermediary class_761): the frustums and the block breaking progress; a render walks vanilla's stages (fog, terrain layers, entities, block entities, particles, clouds, weather) without drawing.
package net.minecraft;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import java.util.SortedSet;
import java.util.TreeSet;
import org.joml.Matrix4f;

public class class_761 implements AutoCloseable {
    private final class_310 field_4088;
    private final class_702 particleManager = new class_702();
    private final class_3695 profiler = class_3695.NONE;
    private class_4604 field_27740;
    private class_4604 field_4056;
    private final Int2ObjectMap<class_3191> field_4058 = new Int2ObjectOpenHashMap<>();
    private Long2ObjectMap<SortedSet<class_3191>> field_20950 = new Long2ObjectOpenHashMap<>();

    public class_761(class_310 client) {
        this.field_4088 = client;
    }

    /** Sets, advances or (outside 0..9) clears the breaking of a block by an actor. */
    public void method_8569(int entityId, class_2338 pos, int stage) {
        if (stage < 0 || stage >= 10) {
            class_3191 info = field_4058.remove(entityId);
            if (info != null) {
                method_22987(info);
            }
            return;
        }
        class_3191 info = field_4058.get(entityId);
        if (info != null && !info.method_13991().equals(pos)) {
            method_22987(info);
            info = null;
        }
        if (info == null) {
            info = new class_3191(entityId, pos);
            field_4058.put(entityId, info);
        }
        info.method_13987(stage);
        field_20950.computeIfAbsent(info.method_13991().method_10063(), key -> new TreeSet<>()).add(info);
    }

    public void method_22987(class_3191 info) {
        long key = info.method_13991().method_10063();
        SortedSet<class_3191> infos = field_20950.get(key);
        if (infos != null) {
            infos.remove(info);
            if (infos.isEmpty()) {
                field_20950.remove(key);
            }
        }
    }

    /** Sections built so far: none are built in the stand-in. */
    public int method_3246() {
        return 0;
    }

    /** One frame: vanilla's stages in order, with nothing drawn. */
    public void method_22710(class_9779 tickCounter, boolean renderBlockOutline, class_4184 camera,
            class_757 gameRenderer, class_765 lightmapTextureManager, Matrix4f positionMatrix,
            Matrix4f projectionMatrix) {
        class_243 pos = camera.method_19326();
        float delta = tickCounter.method_60637(false);
        // The fog: its colour, then its range for the sky and for the terrain.
        class_758.method_3210(camera, delta, field_4088.field_1687, field_4088.field_1690.method_38521(), 0.0F);
        float distance = gameRenderer.method_3193();
        class_758.method_3211(camera, class_758.class_4596.field_20945, distance, false, delta);
        class_758.method_3211(camera, class_758.class_4596.field_20946, Math.max(distance, 32.0F), false, delta);
        field_27740 = new class_4604(positionMatrix, projectionMatrix);
        field_27740.method_23088(pos.field_1352, pos.field_1351, pos.field_1350);
        profiler.method_15396("terrain");
        method_3251(class_1921.method_23577(), pos.field_1352, pos.field_1351, pos.field_1350, positionMatrix,
                projectionMatrix);
        method_3251(class_1921.method_23579(), pos.field_1352, pos.field_1351, pos.field_1350, positionMatrix,
                projectionMatrix);
        method_3251(class_1921.method_23581(), pos.field_1352, pos.field_1351, pos.field_1350, positionMatrix,
                projectionMatrix);
        profiler.method_15405("entities");
        profiler.method_15405("blockentities");
        profiler.method_15405("destroyProgress");
        for (Long2ObjectMap.Entry<SortedSet<class_3191>> entry : field_20950.long2ObjectEntrySet()) {
            class_2338.method_10092(entry.getLongKey());
        }
        profiler.method_15407();
        float tickDelta = tickCounter.method_60637(false);
        particleManager.method_3049(lightmapTextureManager, camera, tickDelta);
        method_3251(class_1921.method_23583(), pos.field_1352, pos.field_1351, pos.field_1350, positionMatrix,
                projectionMatrix);
        method_3251(class_1921.method_29997(), pos.field_1352, pos.field_1351, pos.field_1350, positionMatrix,
                projectionMatrix);
        if (field_4088.field_1690.method_1632() != class_4063.field_18162) {
            method_3259(new class_4587(), positionMatrix, projectionMatrix, tickDelta, pos.field_1352, pos.field_1351,
                    pos.field_1350);
        }
        method_22714(lightmapTextureManager, tickDelta, pos.field_1352, pos.field_1351, pos.field_1350);
    }

    private void method_3251(class_1921 layer, double x, double y, double z, Matrix4f positionMatrix,
            Matrix4f projectionMatrix) {
    }

    /** Rain and snow at the camera while it rains: the biome there rolls its precipitation; nothing drawn. */
    private void method_22714(class_765 lightmapTextureManager, float tickDelta, double cameraX, double cameraY,
            double cameraZ) {
        class_1937 level = field_4088.field_1687;
        if (level.method_8430(tickDelta) <= 0.0F) return;
        // Only the camera's own block is looked at; the game's weather pass covers columns up to 5
        // blocks away, or 10 with fancy graphics.
        class_2338 pos = class_2338.method_49637(cameraX, cameraY, cameraZ);
        level.method_23753(pos).comp_349().method_48162(pos);
    }

    public void method_3259(class_4587 matrices, Matrix4f positionMatrix, Matrix4f projectionMatrix, float tickDelta,
            double cameraX, double cameraY, double cameraZ) {
    }

    @Override
    public void close() {
    }
}
