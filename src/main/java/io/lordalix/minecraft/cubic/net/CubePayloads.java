/*
 * Declares the cube-sync payload records, their identifiers and their stream codecs, and registers
 * handlers for them. Six payloads go from server to client; their handlers forward to
 * CubicClientReceiver only when Loader reports a client. Two request payloads go from client to
 * server and reach the far manager of the player's ServerCubeWorld. Within each codec the reader
 * consumes fields in exactly the order the writer emits them, so any change to one side must be
 * mirrored on the other.
 */
package io.lordalix.minecraft.cubic.net;

import io.lordalix.minecraft.cubic.CubicLevel;
import io.lordalix.minecraft.cubic.ServerCubeWorld;
import io.lordalix.minecraft.platform.Loader;
import io.lordalix.minecraft.platform.Payloads;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.class_2487;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/**
 * Cube synchronisation packets.
 */
public final class CubePayloads {

    public static final String VERSION = "cubic-3";

    /**
     * Holds only constants, nested records and the static register method, so it is never
     * instantiated.
     */
    private CubePayloads() {
    }

    private static class_2960 id(String path) {
        // Every payload identifier shares the "lordalix" namespace with the given path, for
        // example "cube_data".
        return class_2960.method_60655("lordalix", path);
    }

    /** One cube on the wire: its encoded section and its block entities' tags. */
    public record CubeData(int x, int y, int z, byte[] section, List<class_2487> blockEntities)
            implements class_8710 {
        public static final class_8710.class_9154<CubeData> TYPE = new class_8710.class_9154<>(id("cube_data"));
        public static final class_9139<class_9129, CubeData> CODEC = class_9139.method_56437(
                (buf, p) -> {
                    // The coordinates go out as three varints, followed by the section bytes with
                    // their length prefix and a count-prefixed list of tags.
                    buf.method_10804(p.x); buf.method_10804(p.y); buf.method_10804(p.z);
                    buf.method_10813(p.section);
                    buf.method_10804(p.blockEntities.size());
                    for (class_2487 tag : p.blockEntities) buf.method_10794(tag);
                },
                buf -> {
                    int x = buf.method_10816(), y = buf.method_10816(), z = buf.method_10816();
                    // A section read from the stream is limited to 1 << 20 = 1,048,576 bytes.
                    byte[] section = buf.method_10803(1 << 20);
                    // The tag count read here sizes the list and drives the loop, so it must match
                    // the number of tags the writer emitted.
                    int count = buf.method_10816();
                    List<class_2487> tags = new ArrayList<>(count);
                    for (int i = 0; i < count; i++) tags.add(buf.method_10798());
                    return new CubeData(x, y, z, section, tags);
                });

        /** Rough payload size. */
        public int size() {
            // This is an estimate, not the encoded length: 16 bytes of header, the section bytes,
            // and 256 bytes assumed per block entity. For a 4000-byte section with 2 block
            // entities that gives 16 + 4000 + 512 = 4528.
            return 16 + this.section.length + 256 * this.blockEntities.size();
        }

        @Override
        public class_8710.class_9154<CubeData> method_56479() {
            return TYPE;
        }
    }

    /** Cubes the server dropped; the client releases them. */
    public record CubeUnload(long[] keys) implements class_8710 {
        public static final class_9154<CubeUnload> TYPE = new class_9154<>(id("cube_unload"));
        /**
         * The unload keys travel as one length-prefixed long array, in both directions symmetric.
         */
        public static final class_9139<class_9129, CubeUnload> CODEC = class_9139.method_56437(
                (buf, p) -> buf.method_10789(p.keys),
                buf -> new CubeUnload(buf.method_33134()));

        @Override
        public class_9154<CubeUnload> method_56479() {
            return TYPE;
        }
    }

    /** One changed block, with its block entity's tag if it has one. */
    public record Change(int x, int y, int z, int state, @Nullable class_2487 blockEntity) {
    }

    /** Block changes, carried in a single packet. */
    public record BlockChanges(List<Change> changes) implements class_8710 {
        public static final class_9154<BlockChanges> TYPE = new class_9154<>(id("cube_changes"));
        public static final class_9139<class_9129, BlockChanges> CODEC = class_9139.method_56437(
                (buf, p) -> {
                    // Layout: a varint count, then for each change four varints (x, y, z, state)
                    // and a presence boolean, with the block entity's tag written only when that
                    // boolean is true.
                    buf.method_10804(p.changes.size());
                    for (Change c : p.changes) {
                        buf.method_10804(c.x); buf.method_10804(c.y); buf.method_10804(c.z);
                        buf.method_10804(c.state);
                        buf.method_52964(c.blockEntity != null);
                        if (c.blockEntity != null) buf.method_10794(c.blockEntity);
                    }
                },
                buf -> {
                    int count = buf.method_10816();
                    List<Change> changes = new ArrayList<>(count);
                    for (int i = 0; i < count; i++) {
                        // Java evaluates arguments left to right, so the four varints are read as
                        // x, y, z and state, in the order the writer wrote them.
                        changes.add(new Change(buf.method_10816(), buf.method_10816(), buf.method_10816(), buf.method_10816(),
                                buf.readBoolean() ? buf.method_10798() : null));
                    }
                    return new BlockChanges(changes);
                });

        @Override
        public class_9154<BlockChanges> method_56479() {
            return TYPE;
        }
    }

    /** Heights of the 256 columns of one cube column position. */
    public record ColumnTops(int cubeX, int cubeZ, int[] tops) implements class_8710 {
        public static final class_9154<ColumnTops> TYPE = new class_9154<>(id("cube_column_tops"));
        public static final class_9139<class_9129, ColumnTops> CODEC = class_9139.method_56437(
                (buf, p) -> {
                    buf.method_10804(p.cubeX); buf.method_10804(p.cubeZ);
                    // The tops go out as a length-prefixed int array. The reader accepts at most
                    // 256 entries, one per column of a 16 by 16 area.
                    buf.method_10806(p.tops);
                },
                buf -> new ColumnTops(buf.method_10816(), buf.method_10816(), buf.method_10799(256)));

        @Override
        public class_9154<ColumnTops> method_56479() {
            return TYPE;
        }
    }

    /** A client asking for far-horizon columns. */
    public record FarRequest(long[] keys) implements class_8710 {
        /**
         * This is the limit on keys the server will decode from one request. A longer array fails
         * to decode and does not reach the far manager.
         */
        public static final int MAX_KEYS = 512;
        public static final class_9154<FarRequest> TYPE = new class_9154<>(id("far_request"));
        public static final class_9139<class_9129, FarRequest> CODEC = class_9139.method_56437(
                (buf, p) -> buf.method_10789(p.keys),
                buf -> new FarRequest(buf.method_10809(null, MAX_KEYS)));

        @Override
        public class_9154<FarRequest> method_56479() {
            return TYPE;
        }
    }

    /** A client asking for preview far columns. */
    public record FarPreviewRequest(long[] keys) implements class_8710 {
        /**
         * Preview requests allow eight times as many keys as FarRequest (4096 against 512).
         */
        public static final int MAX_KEYS = 4096;
        public static final class_9154<FarPreviewRequest> TYPE = new class_9154<>(id("far_preview_request"));
        public static final class_9139<class_9129, FarPreviewRequest> CODEC = class_9139.method_56437(
                (buf, p) -> buf.method_10789(p.keys),
                buf -> new FarPreviewRequest(buf.method_10809(null, MAX_KEYS)));

        @Override
        public class_9154<FarPreviewRequest> method_56479() {
            return TYPE;
        }
    }

    /**
     * One far column: its sections, either one entry each or — when
     * {@link #compact()} — as a single packet, plus 256 drop values and whether
     * it is a preview column.
     */
    public record FarColumnData(long key, int bottom, List<byte[]> sections, short[] drops, byte[] packet,
                                boolean preview) implements class_8710 {
        /** Sentinel in the section-count slot: "one packet follows". */
        private static final int RUNS = 0x7FFF;
        /**
         * An empty packet array means "no packet". Because compact() tests only the length, any
         * zero-length array acts the same way.
         */
        private static final byte[] NONE = new byte[0];
        public static final class_9154<FarColumnData> TYPE = new class_9154<>(id("far_column"));
        public static final class_9139<class_9129, FarColumnData> CODEC = class_9139.method_56437(
                (buf, p) -> {
                    // The key goes out as a fixed long and bottom as a fixed int. The next field
                    // is either the RUNS sentinel followed by the packet bytes, or a section count
                    // followed by each section.
                    buf.method_52974(p.key);
                    buf.method_53002(p.bottom);
                    if (p.compact()) {
                        buf.method_10804(RUNS);
                        buf.method_10813(p.packet);
                    } else {
                        buf.method_10804(p.sections.size());
                        for (byte[] section : p.sections) buf.method_10813(section);
                    }
                    // The drops are written as fixed two-byte shorts, one per array entry. The
                    // reader always reads exactly 256, so drops must hold exactly 256 values for
                    // the stream to decode.
                    for (short drop : p.drops) buf.method_52998(drop);
                    buf.method_52964(p.preview);
                },
                buf -> {
                    long key = buf.readLong();
                    int bottom = buf.readInt();
                    int n = buf.method_10816();
                    // With the sentinel no sections are read. Otherwise at most 64 sections are
                    // read, even if the count is larger.
                    int count = n == RUNS ? 0 : Math.min(n, 64);
                    // Each section, and the single packet, is limited to 1 << 20 bytes on read.
                    byte[] packet = n == RUNS ? buf.method_10803(1 << 20) : NONE;
                    List<byte[]> sections = new ArrayList<>(count);
                    for (int i = 0; i < count; i++) sections.add(buf.method_10803(1 << 20));
                    short[] drops = new short[256];
                    for (int i = 0; i < 256; i++) drops[i] = buf.readShort();
                    return new FarColumnData(key, bottom, sections, drops, packet, buf.readBoolean());
                });

        /**
         * Builds a per-section column that is not a preview.
         */
        public FarColumnData(long key, int bottom, List<byte[]> sections, short[] drops) {
            this(key, bottom, sections, drops, NONE, false);
        }

        /**
         * A non-empty packet makes the column compact, so the sections list is not sent.
         */
        public FarColumnData(long key, int bottom, List<byte[]> sections, short[] drops, byte[] packet) {
            this(key, bottom, sections, drops, packet, false);
        }

        /**
         * Builds a per-section column with the preview flag chosen by the caller.
         */
        public FarColumnData(long key, int bottom, List<byte[]> sections, short[] drops, boolean preview) {
            this(key, bottom, sections, drops, NONE, preview);
        }

        /** Whether the sections travel as one packet rather than one entry each. */
        public boolean compact() {
            return this.packet.length > 0;
        }

        public int size() {
            // The estimate starts at 528 bytes, which covers 512 bytes of drops, the 8-byte key
            // and the 4-byte bottom. Each section then adds its length plus 4 bytes. For example,
            // two 1000-byte sections and no packet give 528 + 2 × 1004 = 2536.
            int size = 528 + this.packet.length;
            for (byte[] section : this.sections) size += 4 + section.length;
            return size;
        }

        @Override
        public class_9154<FarColumnData> method_56479() {
            return TYPE;
        }
    }

    /** The earth's scale, and whether previews are enabled. */
    public record EarthScale(double metresPerBlock, boolean previews) implements class_8710 {
        public static final class_9154<EarthScale> TYPE = new class_9154<>(id("earth_scale"));
        public static final class_9139<class_9129, EarthScale> CODEC = class_9139.method_56437(
                (buf, p) -> {
                    // The scale goes out as a double and the preview flag as a boolean. The reader
                    // reads them in the same order.
                    buf.method_52940(p.metresPerBlock);
                    buf.method_52964(p.previews);
                },
                buf -> new EarthScale(buf.readDouble(), buf.readBoolean()));

        @Override
        public class_9154<EarthScale> method_56479() {
            return TYPE;
        }
    }

    public static void register(Payloads registrar) {
        // The isClient guard keeps the dispatch from ever reaching CubicClientReceiver, and the
        // client world it touches, when not running as a client.
        registrar.toClient(CubeData.TYPE, CubeData.CODEC, p -> {
            if (Loader.INSTANCE.isClient()) CubicClientReceiver.cube(p);
        });
        registrar.toClient(CubeUnload.TYPE, CubeUnload.CODEC, p -> {
            if (Loader.INSTANCE.isClient()) CubicClientReceiver.unload(p);
        });
        registrar.toClient(BlockChanges.TYPE, BlockChanges.CODEC, p -> {
            if (Loader.INSTANCE.isClient()) CubicClientReceiver.changes(p);
        });
        registrar.toClient(ColumnTops.TYPE, ColumnTops.CODEC, p -> {
            if (Loader.INSTANCE.isClient()) CubicClientReceiver.tops(p);
        });
        registrar.toClient(FarColumnData.TYPE, FarColumnData.CODEC, p -> {
            if (Loader.INSTANCE.isClient()) CubicClientReceiver.far(p);
        });
        registrar.toClient(EarthScale.TYPE, EarthScale.CODEC, p -> {
            if (Loader.INSTANCE.isClient()) CubicClientReceiver.scale(p);
        });

        registrar.toServer(FarRequest.TYPE, FarRequest.CODEC, (p, player) -> {
            // Requests from a player whose level is not a ServerCubeWorld are dropped silently.
            // The decoded keys, at most MAX_KEYS, are passed on as they are.
            if (CubicLevel.of(player.method_51469()) instanceof ServerCubeWorld world) world.far().request(player, p.keys());
        });
        registrar.toServer(FarPreviewRequest.TYPE, FarPreviewRequest.CODEC, (p, player) -> {
            if (CubicLevel.of(player.method_51469()) instanceof ServerCubeWorld world)
                world.far().requestPreviews(player, p.keys());
        });
    }
}
