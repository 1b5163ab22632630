/*
 * Builds the mesh data for one far column from a FarMesher.Job. The constructor precomputes
 * per-cell tables, and build() then visits either the packet's candidate voxels or every non-empty
 * section, calling voxel for each state it keeps. voxel sends faces on the field_11052 axis to the
 * two flat mergers or straight into a lazily made water builder, and sends side faces to per-cell
 * piece lists, that water builder or one of four water-wall builders. build finally emits smooth
 * ground, or merged flat and side quads, into ten int groups, emits water, and packs everything
 * into a FarMesher.Built.
 */
package io.lordalix.minecraft.cubic.client;

import io.lordalix.minecraft.cubic.far.Far;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.class_1959;
import net.minecraft.class_2350;
import net.minecraft.class_2680;
import net.minecraft.class_2826;
import net.minecraft.class_287;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_3532;
import net.minecraft.class_6880;
import net.minecraft.class_9799;
import net.minecraft.class_9801;

/**
 * The build state for meshing one far column.
 */
final class FarColumnMesh {

    final FarMesher.Job job;
    /**
     * Horizontal size of one voxel in world units, 2 to the job level: level 2 gives 4, and face()
     * scales cell x and z by it.
     */
    final int v;
    /**
     * Voxel height in 1/256 units, so level 2 gives 1024; every bottom, top, split and drop in
     * voxel() uses this scale.
     */
    final int voxel;
    @Nullable
    final FarCoverage coverage;
    /**
     * Per-cell column tops in rows, indexed z*16+x; faces more than 16 rows (8 for water walls)
     * below them are dropped when the neighbour is drawn.
     */
    final int[] tops;
    final int[][] sideTops;
    final int[][] sideSurfaces;
    final float[] surface;
    final int[] normals;
    /**
     * Row of the ground voxel per cell. The face that uses the top height on this row, and side
     * pieces on this row, show the cover block instead of the voxel's own state.
     */
    final int[] groundRows = new int[256];
    @Nullable
    final class_2680[] cover;

    final FarFaceMerger opaqueFlat = new FarFaceMerger();
    final FarFaceMerger waterFlat = new FarFaceMerger();
    /**
     * Side pieces per direction index (method_10146() minus 2) and cell; a list is created only
     * when a cell gets its first piece.
     */
    final List<FarMesher.Piece>[][] pieces = new List[4][256];

    @Nullable
    class_9799 waterMemory;
    @Nullable
    class_287 water;
    /**
     * Memory and builder of each water wall share the wall index from FarMesher.side and are
     * created together by waterWall.
     */
    final class_9799[] wallMemory = new class_9799[4];
    final class_287[] waterWalls = new class_287[4];
    final boolean texturedWater;

    private final FarLooks.Recent recent;

    FarColumnMesh(FarMesher.Job job) {
        this.job = job;
        this.recent = FarLooks.Recent.of(job.looks(), job.faces());
        // Water is written directly as textured geometry only when the job is textured and its
        // level is at most 2; otherwise it goes through waterFlat with flat colours.
        this.texturedWater = job.textured() && job.level() <= 2;
        this.v = 1 << job.level();
        this.voxel = v * 256;
        // Coverage is cached only when enabled and a non-empty drawn set is given.
        this.coverage = FarMesher.CACHE_COVERAGE && job.drawn() != null && !job.drawn().isEmpty()
                ? new FarCoverage(job.level(), job.x0(), job.z0(), job.bottom(), job.height(),
                job.drops(), job.drawn())
                : null;
        this.tops = FarMesher.tops(job);
        this.sideTops = FarMesher.sideTops(job);
        this.sideSurfaces = FarMesher.sideSurfaces(job);
        this.surface = FarMesher.surface(job, v);
        // cell & 15 is x and cell >> 4 is z, so cell 37 is x 5, z 2.
        for (int cell = 0; cell < 256; ++cell) {
            groundRows[cell] = FarMesher.groundRow(job, cell & 15, cell >> 4);
        }
        this.normals = FarMesher.normals(job, voxel);
        // cover reads groundRows, so it must stay after the loop above; below level COVER_FROM
        // there is no cover, and cover() falls back to each voxel's own state.
        this.cover = job.level() >= FarMesher.COVER_FROM ? FarMesher.evenCover(job, groundRows) : null;
    }

    FarMesher.Built build() {
        // In smooth mode the section pass keeps only see-through states, and FarSmoothGround
        // replaces the flat and side emitters.
        boolean smooth = FarMesher.smooth(job);
        if (job.packet() != null) {
            // Only the packet's candidate cells are visited.
            BitSet candidates = FarRunCandidates.make(job.packet());
            // Each bit packs the cell in its low 8 bits and the row above them: bit 1061 is
            // 4*256+37, so row 4 at x 5, z 2.
            for (int bit = candidates.nextSetBit(0); bit >= 0; bit = candidates.nextSetBit(bit + 1)) {
                int cell = bit & 255;
                int row = bit >>> 8;
                int x = cell & 15;
                int z = cell >> 4;
                class_2680 state = job.packet().block(x, row, z);
                if (!state.method_26215()) {
                    voxel(state, x, row, z);
                }
            }
        } else {
            class_2826[] sections = job.sections();
            for (int si = 0; si < sections.length; ++si) {
                class_2826 section = sections[si];
                if (section == null || section.method_38292()) {
                    // An air-only section has nothing to mesh.
                    continue;
                }
                for (int y = 0; y < 16; ++y) {
                    for (int z = 0; z < 16; ++z) {
                        for (int x = 0; x < 16; ++x) {
                            class_2680 state = section.method_12254(x, y, z);
                            if (state.method_26215() || smooth && !FarMesher.seeThrough(state)) {
                                continue;
                            }
                            // Rows count up across sections, so section 3 at y 5 is row 53.
                            int vy = si * 16 + y;
                            // Voxels reported as drawn already are not meshed again.
                            if (!drawn(x, vy, z)) {
                                voxel(state, x, vy, z);
                            }
                        }
                    }
                }
            }
        }
        // Groups 0 to 5 take faces by direction index, and groups 6 to 9 take border faces hidden
        // by a neighbour, as 6 plus the wall.
        IntArrayList[] groups = new IntArrayList[10];
        for (int g = 0; g < groups.length; ++g) {
            groups[g] = new IntArrayList();
        }
        int[] grid = null;
        if (smooth) {
            grid = new FarSmoothGround(this).emit(groups);
        } else {
            opaqueFlat.emitQuads(this, groups);
            emitSides(groups);
        }
        // Water is emitted in both modes, after the opaque geometry.
        waterFlat.emitWater(this);

        int total = 0;
        int[] counts = new int[10];
        for (int g = 0; g < counts.length; ++g) {
            // pack writes four ints per quad, so a count is the group's size over four; counts
            // stay indexed by group number while the ints are laid out in STORED order.
            counts[g] = groups[g].size() / 4;
            total += groups[g].size();
        }
        int[] quads = new int[total];
        int at = 0;
        for (int g : FarMesher.STORED) {
            groups[g].getElements(0, quads, at, groups[g].size());
            at += groups[g].size();
        }
        // A builder that was never created gives a null part.
        FarMesher.Part waterPart = part(water, waterMemory);
        FarMesher.Part[] wallParts = new FarMesher.Part[4];
        for (int wall = 0; wall < 4; ++wall) {
            wallParts[wall] = part(waterWalls[wall], wallMemory[wall]);
        }
        return new FarMesher.Built(job.key(), job.version(), quads, counts, grid, waterPart, wallParts);
    }

    @Nullable
    private static FarMesher.Part part(@Nullable class_287 builder, @Nullable class_9799 memory) {
        if (builder == null) {
            return null;
        }
        class_9801 mesh = builder.method_60794();
        // The builder produced no mesh, so its memory is closed here because no Part will own it.
        if (mesh == null) {
            memory.close();
            return null;
        }
        // From here the Part holds the memory.
        return new FarMesher.Part(mesh, memory);
    }

    /**
     * Emits the visible faces of one voxel: top and bottom faces go to the flat mergers or
     * the water builder, side faces to per-cell pieces, the water builder or a water wall.
     */
    private void voxel(class_2680 state, int x, int vy, int z) {
        // The cell index matches the layout of drops, tops and every other per-cell array.
        int cell = z * 16 + x;
        int drop = job.drops()[cell];
        boolean liquid = FarMesher.seeThrough(state);
        // Liquids always get 15; otherwise 15 is reduced by how many blocks the voxel top lies
        // under the surface. With surface 20.0, vy 10, voxel 256 and drop 0, the top is 11, giving
        // 15 - 9 = 6, clamped to 0..15.
        int sky = liquid ? 15
                : class_3532.method_15340(15 - (int) (surface[cell] - ((vy + 1) * voxel - drop) / 256f), 0, 15);
        // Heights are in 1/256 units and lowered by the cell's drop. With vy 3, voxel 512, drop
        // 100 and fill 0.5, bottom is 1436 and top is 1692.
        int bottom = vy * voxel - drop;
        int top = bottom + Math.round(voxel * Far.fill(state));
        class_6880<class_1959> biome = null;
        for (class_2350 direction : FarMesher.DIRECTIONS) {
            if (direction.method_10166() == class_2350.class_2351.field_11052) {
                int ny = vy + direction.method_10164();
                class_2680 neighbour = FarMesher.at(job, x, ny, z);
                // Against a drawn neighbour, the face is kept unless a liquid meets a see-through
                // state or the voxel is more than 16 rows under the column top; otherwise hides
                // decides.
                if (drawn(x, ny, z)
                        ? (!liquid || !FarMesher.seeThrough(neighbour)) && vy >= tops[cell] - 16
                        : !FarMesher.hides(state, neighbour, direction)) {
                    if (biome == null) {
                        // The biome is looked up only once a face is emitted.
                        biome = FarMesher.biome(job, x, vy, z);
                    }
                    int height = direction == class_2350.field_11036 ? top : bottom;
                    class_2680 shown = direction == class_2350.field_11036 && vy == groundRows[cell]
                            ? cover(cell, state) : state;
                    // Opaque faces go to opaqueFlat with a packed look, untextured liquids to
                    // waterFlat with a WaterLook, and textured water straight into the water
                    // builder.
                    if (!liquid) {
                        opaqueFlat.add(direction, x, vy, z, height, look(shown, biome, direction, sky, cell));
                    } else if (!texturedWater) {
                        waterFlat.add(direction, x, vy, z, height, waterLook(state, biome, direction));
                    } else {
                        waterFace(water(), state, biome, direction, x, z, height, 0);
                    }
                }
                continue;
            }
            int nx = x + direction.method_10148();
            int nz = z + direction.method_10165();
            // A negative wall means the neighbour is inside this column; 0 to 3 name the border it
            // crosses.
            int wall = FarMesher.side(nx, nz);
            // Outside this column the neighbour's drop comes from the side data.
            int neighbourDrop = wall < 0 ? job.drops()[nz * 16 + nx] : sideDrop(wall, nx, nz, drop);
            int delta = neighbourDrop - drop;
            int lowRow;
            int highRow;
            int split;
            // The neighbour's drop shifts its rows against this voxel, so the face splits at
            // split. With bottom 1000, voxel 256 and delta 100, split is 1156: below it the face
            // meets row vy, above it row vy+1. With delta -100, split is 1100: below it row vy-1,
            // above it row vy.
            if (delta >= 0) {
                lowRow = vy;
                highRow = vy + 1;
                split = bottom + voxel - delta;
            } else {
                lowRow = vy - 1;
                highRow = vy;
                split = bottom - delta;
            }
            for (int part = 0; part < 2; ++part) {
                int from = part == 0 ? bottom : Math.max(bottom, split);
                int to = part == 0 ? Math.min(split, top) : top;
                // Empty parts are skipped; with delta 0, part 1 starts at bottom + voxel and stays
                // empty whenever top does not exceed that.
                if (to <= from) {
                    continue;
                }
                int row = part == 0 ? lowRow : highRow;
                class_2680 neighbour = FarMesher.at(job, nx, row, nz);
                int group;
                if (drawn(nx, row, nz)) {
                    if (liquid && FarMesher.seeThrough(neighbour) || vy < tops[cell] - 16) {
                        continue;
                    }
                    group = direction.method_10146();
                } else if (FarMesher.hides(state, neighbour, direction)) {
                    // Hidden faces inside the column are dropped; at a border, water still gets a
                    // trimmed wall and solids get a wall group.
                    if (wall < 0) {
                        continue;
                    }
                    if (liquid) {
                        if (vy < tops[cell] - 8) {
                            continue;
                        }
                        // Walls 0 and 1 index their side arrays by x, walls 2 and 3 by z;
                        // Integer.MIN_VALUE means no neighbouring surface is known.
                        int beside = sideSurfaces[wall][wall < 2 ? x : z];
                        int low = from;
                        if (beside != Integer.MIN_VALUE) {
                            int own = Math.round(surface[cell] * 256f);
                            // The wall starts below the lower of the two surfaces by their
                            // difference: own 5000 and beside 4800 give max(from, 4600).
                            low = Math.max(from, Math.min(own, beside) - Math.abs(own - beside));
                        }
                        if (to <= low) {
                            continue;
                        }
                        if (biome == null) {
                            biome = FarMesher.biome(job, x, vy, z);
                        }
                        waterFace(waterWall(wall), state, biome, direction, x, z, low, to - low);
                        continue;
                    }
                    // Solid wall faces more than 8 rows under the neighbouring side top are
                    // dropped.
                    if (vy < sideTops[wall][wall < 2 ? x : z] - 8) {
                        continue;
                    }
                    group = 6 + wall;
                } else {
                    group = direction.method_10146();
                }
                if (biome == null) {
                    biome = FarMesher.biome(job, x, vy, z);
                }
                if (liquid) {
                    waterFace(water(), state, biome, direction, x, z, from, to - from);
                } else {
                    // Side directions have method_10146() from 2 to 5, so the index is 0 to 3,
                    // matching emitSides.
                    int index = direction.method_10146() - 2;
                    List<FarMesher.Piece> list = pieces[index][cell];
                    if (list == null) {
                        list = pieces[index][cell] = new ArrayList<>(2);
                    }
                    // On the ground row the side takes the cover block's top look.
                    boolean ground = vy == groundRows[cell];
                    list.add(new FarMesher.Piece(from, to,
                            look(ground ? cover(cell, state) : state, biome,
                                    ground ? class_2350.field_11036 : direction, sky, cell), group));
                }
            }
        }
    }

    private class_2680 cover(int cell, class_2680 own) {
        // Falls back to the voxel's own state when there is no cover array or this cell has no
        // cover.
        return cover != null && cover[cell] != null ? cover[cell] : own;
    }

    /**
     * Whether a cell is already drawn, from the cached coverage when there is one.
     */
    private boolean drawn(int x, int vy, int z) {
        return coverage == null ? FarMesher.drawn(job, x, vy, z) : coverage.drawn(x, vy, z);
    }

    /** The neighbouring column's drop at one border cell, or the own drop when unavailable. */
    private int sideDrop(int wall, int nx, int nz, int own) {
        FarMesher.Side side = job.sides() == null ? null : job.sides()[wall];
        // Only one coordinate lies outside 0..15, and & 15 wraps it onto the neighbour's grid: nx
        // 16 becomes 0 and nx -1 becomes 15.
        if (side != null && (nx >= 0 && nx <= 15 || nz >= 0 && nz <= 15)) {
            return side.drops()[(nz & 15) * 16 + (nx & 15)];
        }
        return own;
    }

    /** Packs a face's normal, look id and sky light into one value. */
    private long look(class_2680 state, class_6880<class_1959> biome, class_2350 direction, int sky, int cell) {
        int id = recent.id(state, direction, biome, job.textured());
        // Down faces and foliage carry no normal.
        int normal = direction == class_2350.field_11033 || FarMesher.foliage(state) ? 0 : normals[cell];
        // Sky sits in bits 0 to 7, the look id from bit 8 and the normal from bit 40; pack keeps
        // 20 bits of the id and places the normal above them.
        return (long) normal << 40 | (long) id << 8 | sky;
    }

    private FarMesher.WaterLook waterLook(class_2680 state, class_6880<class_1959> biome, class_2350 direction) {
        return new FarMesher.WaterLook(state, colour(state, biome, direction), direction);
    }

    /**
     * Emits the side pieces, merging matching pieces of neighbouring cells into wider quads.
     */
    private void emitSides(IntArrayList[] groups) {
        // For each side direction, stacked pieces are merged first, then each plane is swept along
        // u.
        for (int index = 0; index < 4; ++index) {
            class_2350 direction = FarMesher.DIRECTIONS[index + 2];
            // Along field_11051 the cell index is plane*16+u, so plane is z and u is x; otherwise
            // the roles swap.
            boolean alongX = direction.method_10166() == class_2350.class_2351.field_11051;
            List<FarMesher.Piece>[] cells = pieces[index];
            for (List<FarMesher.Piece> list : cells) {
                if (list != null && list.size() > 1) {
                    FarMesher.stack(list);
                }
            }
            for (int plane = 0; plane < 16; ++plane) {
                for (int u = 0; u < 16; ++u) {
                    List<FarMesher.Piece> list = cells[alongX ? plane * 16 + u : u * 16 + plane];
                    if (list == null) {
                        continue;
                    }
                    for (FarMesher.Piece piece : list) {
                        if (piece.used) {
                            continue;
                        }
                        int width = 1;
                        // Neighbouring cells with a matching piece widen the quad and are marked
                        // used, so the sweep skips them later; width never passes the column edge.
                        while (u + width < 16) {
                            FarMesher.Piece next = FarMesher.match(cells[alongX
                                    ? plane * 16 + u + width : (u + width) * 16 + plane], piece);
                            if (next == null) {
                                break;
                            }
                            next.used = true;
                            ++width;
                        }
                        // Faces of field_11034 and field_11035 lie on the far edge of their cell,
                        // so x or z moves by one.
                        int x = alongX ? u : plane + (direction == class_2350.field_11034 ? 1 : 0);
                        int z = alongX ? plane + (direction == class_2350.field_11035 ? 1 : 0) : u;
                        // Heights round to 1/16 units, 1000 and 1010 both giving 63; quads that
                        // round to no height are skipped, while pack rounds from itself.
                        int from = Math.floorDiv(piece.from + 8, 16);
                        int to = Math.floorDiv(piece.to + 8, 16);
                        if (to > from) {
                            pack(groups[piece.group], x, z, direction, width,
                                    piece.from, to - from, piece.look);
                        }
                    }
                }
            }
        }
    }

    /** Packs one quad into four ints. */
    void pack(IntArrayList out, int x, int z, class_2350 direction, int width,
              int y256, int extent, long look) {
        int slot = job.slot();
        int light = (int) (look & 255);
        // First int: x in bits 0 to 4, z from bit 5, direction from bit 10, width-1 in four bits
        // from 13 (16 gives 15), light from 17 and the low 7 slot bits from 25.
        out.add(x | z << 5 | direction.method_10146() << 10 | width - 1 << 13
                | light << 17 | (slot & 127) << 25);
        out.add(Math.floorDiv(y256 + 8, 16));
        // The extent is clamped to 20 bits, and the slot bits above 7 go above it.
        out.add(Math.min(extent, (1 << 20) - 1) | slot >>> 7 << 20);
        out.add((int) (look >>> 8) & 0xFFFFF | (int) (look >>> 40) << 20);
    }

    /** Emits one water face into the given builder. */
    private void waterFace(class_287 builder, class_2680 state, class_6880<class_1959> biome, class_2350 direction,
                           int x, int z, int y, int height) {
        float unit = 1 / 256f;
        ShaderBlocks.begin(builder, job.shaderIds(), state, true, x, 0, z);
        // Cell x and z scale by v, and heights scale from 1/256 units.
        face(builder, state, colour(state, biome, direction), direction, x * v, y * unit, z * v, v, height * unit, v, 15728640, texturedWater);
        ShaderBlocks.end(builder, job.shaderIds());
    }

    class_287 water() {
        if (water == null) {
            // Created on first use, so a column without water allocates nothing; part() later
            // closes this memory or hands it to a Part.
            waterMemory = new class_9799(1 << 13);
            water = new class_287(waterMemory, class_293.class_5596.field_27382, class_290.field_1590);
        }
        return water;
    }

    class_287 waterWall(int wall) {
        if (waterWalls[wall] == null) {
            wallMemory[wall] = new class_9799(1 << 10);
            waterWalls[wall] = new class_287(wallMemory[wall], class_293.class_5596.field_27382,
                    class_290.field_1590);
        }
        return waterWalls[wall];
    }

    int colour(class_2680 state, class_6880<class_1959> biome, class_2350 direction) {
        FarFaces.Face face = job.faces().face(state, direction);
        int tint = job.faces().tint(state, biome, face);
        // Textured water takes the tint alone; flat water multiplies it with the face colour and
        // keeps alpha at least 250; both are then shaded by the job's factor for the direction.
        int rgb = texturedWater ? tint : FarMesher.multiply(face.rgb(), tint);
        int alpha = texturedWater ? 255 : Math.max(250, face.rgb() >>> 24);
        return alpha << 24 | FarMesher.shade(rgb, job.shade()[direction.method_10146()]);
    }

    /**
     * Emits one rectangular face, split into grid-sized tiles when untextured water is cut.
     */
    void face(class_287 builder, class_2680 state, int argb, class_2350 direction, float x, float y, float z,
              float sx, float sy, float sz, int light, boolean textured) {
        int grid = 1024;
        // Only untextured faces wider than 1024 in x or z are tiled. With sx 2500, tiles start at
        // 0, 1024 and 2048 with widths 1024, 1024 and 452; each tile fits the grid, so the
        // recursion stops after one level.
        if (job.cutsWater() && !textured && (sx > grid || sz > grid)) {
            for (float dz = 0; dz < sz; dz += grid) {
                for (float dx = 0; dx < sx; dx += grid) {
                    face(builder, state, argb, direction, x + dx, y, z + dz, Math.min(grid, sx - dx), sy, Math.min(grid, sz - dz), light, false);
                }
            }
            return;
        }
        // Untextured faces use the job's white UV rectangle, in the order u0, v0, u1, v1.
        FarFaces.Face face = textured ? job.faces().face(state, direction) : null;
        float u0 = face != null ? face.u0() : job.white()[0];
        float u1 = face != null ? face.u1() : job.white()[2];
        float v0 = face != null ? face.v0() : job.white()[1];
        float v1 = face != null ? face.v1() : job.white()[3];
        if (face != null) {
            // An inset of 1/32 of the texture span keeps textures from bleeding.
            float du = (u1 - u0) / 32f;
            float dv = (v1 - v0) / 32f;
            u0 += du;
            u1 -= du;
            v0 += dv;
            v1 -= dv;
        }
        float x1 = x + sx;
        float y1 = y + sy;
        float z1 = z + sz;
        float nx = direction.method_10148();
        float ny = direction.method_10164();
        float nz = direction.method_10165();
        // Each case lists four corners in a fixed winding for its direction; any other value emits
        // nothing.
        switch (direction) {
            case field_11036 -> FarMesher.quad(builder, argb, light, nx, ny, nz,
                    u0, v0, u1, v1, x, y, z, x, y, z1, x1, y, z1, x1, y, z);
            case field_11033 -> FarMesher.quad(builder, argb, light, nx, ny, nz,
                    u0, v0, u1, v1, x, y, z1, x, y, z, x1, y, z, x1, y, z1);
            case field_11043 -> FarMesher.quad(builder, argb, light, nx, ny, nz,
                    u0, v0, u1, v1, x1, y1, z, x1, y, z, x, y, z, x, y1, z);
            case field_11035 -> FarMesher.quad(builder, argb, light, nx, ny, nz,
                    u0, v0, u1, v1, x, y1, z1, x, y, z1, x1, y, z1, x1, y1, z1);
            case field_11039 -> FarMesher.quad(builder, argb, light, nx, ny, nz,
                    u0, v0, u1, v1, x, y1, z, x, y, z, x, y, z1, x, y1, z1);
            case field_11034 -> FarMesher.quad(builder, argb, light, nx, ny, nz,
                    u0, v0, u1, v1, x1, y1, z1, x1, y, z1, x1, y, z, x1, y1, z);
            default -> {
            }
        }
    }
}
