/*
 * Measures client frame times and per-stage timings and appends a JSON line to a local log roughly
 * every five seconds. frame() is the per-frame entry point. When diagnostics are on, it lazily
 * builds State, whose constructor writes a one-time "build" record of JVM, OS and GL facts. It
 * then adds each frame gap to a FrameWindow and calls emit once the deadline passes. emit gathers
 * frame statistics, settings, memory, world counts, CPU stage deltas, sampled GPU pass aggregates
 * and failure counts into a "window" record and offers it to LocalPerfLog. All of this lives in a
 * static field touched without locking.
 */
package io.lordalix.minecraft.cubic.client;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import io.lordalix.minecraft.LordaLixMod;
import io.lordalix.minecraft.cubic.Timings;
import io.lordalix.minecraft.diagnostics.BuildInfo;
import io.lordalix.minecraft.diagnostics.FrameWindow;
import io.lordalix.minecraft.diagnostics.LocalPerfLog;
import io.lordalix.minecraft.diagnostics.PerfFailures;

import java.time.Instant;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.class_310;

import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL15C;
import org.lwjgl.opengl.GL20C;
import org.lwjgl.opengl.GL33C;
import org.lwjgl.opengl.GLCapabilities;

/** Client end of the local performance diagnostics. */
public final class PerformanceDiagnostics {
	/**
	 * Stays null until the first frame() with diagnostics enabled, and is never reset afterwards.
	 */
	private static State state;

	private PerformanceDiagnostics() {}

	private static final class State {
		final Gson gson = new Gson();
		final FrameWindow frames = new FrameWindow();
		final LocalPerfLog log;
		/**
		 * nanoTime of the previous frame. Zero means none yet, so the first frame adds no gap.
		 */
		long lastFrame;
		/**
		 * nanoTime deadline for the next emit.
		 */
		long nextLog;
		/**
		 * Start of the current window. emit measures window_seconds from here and then moves it to
		 * now.
		 */
		long windowStart;
		/**
		 * Makes the log-write failure warning appear once per State.
		 */
		boolean warned;
		/**
		 * Cumulative totals seen at the last emit, per Timings constant. emit reports the
		 * difference from these and then stores the new totals.
		 */
		final Map<Timings, Timings.Total> previous = new IdentityHashMap<>();

		State(class_310 minecraft, long now) {
			// The first window record is due five seconds after State is built.
			this.nextLog = now + 5_000_000_000L;
			this.windowStart = now;
			var info = base("build");
			info.addProperty("commit", BuildInfo.commit());
			info.addProperty("version", BuildInfo.version());
			info.addProperty("flavor", "current");
			info.addProperty("java", clean(System.getProperty("java.version")));
			info.addProperty("os", clean(System.getProperty("os.name")));
			info.addProperty("os_version", clean(System.getProperty("os.version")));
			info.addProperty("architecture", clean(System.getProperty("os.arch")));
			info.addProperty("hardware_threads", Runtime.getRuntime().availableProcessors());
			info.addProperty("max_heap_mib", Runtime.getRuntime().maxMemory() >> 20);
			info.addProperty("gpu_vendor", clean(GL11C.glGetString(GL11C.GL_VENDOR)));
			info.addProperty("gpu_renderer", clean(GL11C.glGetString(GL11C.GL_RENDERER)));
			info.addProperty("gl_version", clean(GL11C.glGetString(GL11C.GL_VERSION)));
			GLCapabilities caps = GL.getCapabilities();
			// Timer queries are core in GL 3.3 or come from ARB_timer_query. The counter bit
			// widths are queried only when they exist, else 0.
			boolean queries = caps.OpenGL33 || caps.GL_ARB_timer_query;
			info.addProperty("timer_query", queries);
			// The timestamp width also needs the glQueryCounter function pointer to be present.
			info.addProperty("timestamp_bits", queries && caps.glQueryCounter != 0L
					? GL15C.glGetQueryi(GL33C.GL_TIMESTAMP, GL15C.GL_QUERY_COUNTER_BITS) : 0);
			info.addProperty("elapsed_bits", queries
					? GL15C.glGetQueryi(GL33C.GL_TIME_ELAPSED, GL15C.GL_QUERY_COUNTER_BITS) : 0);
			info.addProperty("max_draw_buffers", GL11C.glGetInteger(GL20C.GL_MAX_DRAW_BUFFERS));
			info.addProperty("gpu_sample_every_frames", FarGpuTimers.sampleEvery());
			info.addProperty("frame_quantile_precision_ms", 1);
			info.addProperty("frame_quantile_cap_ms", 2000);
			info.addProperty("local_only", true);
			info.addProperty("log_max_files", 3);
			// 4 << 20 = 4,194,304 bytes, i.e. 4 MiB.
			info.addProperty("log_max_file_bytes", 4 << 20);
			this.log = new LocalPerfLog(minecraft.field_1697.toPath().resolve("lordalix/perf"), info.toString());
			Runtime.getRuntime().addShutdownHook(new Thread(log::close, "Earth performance log close"));
			LordaLixMod.LOGGER.info("Local performance logs: lordalix/perf/latest.jsonl (local only)");
		}

		JsonObject base(String type) {
			var value = new JsonObject();
			value.addProperty("type", type);
			value.addProperty("utc", Instant.now().toString());
			return value;
		}

		void emit(class_310 minecraft) {
			var point = base("window");
			point.addProperty("commit", BuildInfo.commit());
			point.addProperty("version", BuildInfo.version());
			long now = System.nanoTime();
			// For example, 5,020,000,000 ns since windowStart gives 5.02.
			point.addProperty("window_seconds", (now - windowStart) / 1e9);
			windowStart = now;
			point.add("frames", gson.toJsonTree(frames.take()));

			var settings = new JsonObject();
			settings.addProperty("framebuffer_width", minecraft.method_1522().field_1482);
			settings.addProperty("framebuffer_height", minecraft.method_1522().field_1481);
			settings.addProperty("render_chunks", minecraft.field_1690.method_42503().method_41753());
			settings.addProperty("simulation_chunks", minecraft.field_1690.method_42510().method_41753());
			settings.addProperty("fps_limit", minecraft.field_1690.method_42524().method_41753());
			settings.addProperty("vsync", minecraft.field_1690.method_42433().method_41753());
			settings.addProperty("shader_pack_active", ShaderBlocks.packInUse());
			settings.addProperty("own_far_depth", FarLod.active());
			settings.addProperty("integrated_server", minecraft.method_1576() != null);
			settings.addProperty("screen_open", minecraft.field_1755 != null);
			settings.addProperty("automatic_run_mesher", FarMesher.automaticRuns());
			point.add("settings", settings);

			var runtime = Runtime.getRuntime();
			point.addProperty("heap_used_mib", (runtime.totalMemory() - runtime.freeMemory()) >> 20);
			point.addProperty("heap_committed_mib", runtime.totalMemory() >> 20);
			var world = ClientCubeWorld.current();
			point.addProperty("cubic_world_loaded", world != null);
			if (world != null) {
				point.add("far", gson.toJsonTree(world.far().perfState()));
				var cubes = new JsonObject();
				cubes.addProperty("loaded", world.loadedCubes());
				cubes.addProperty("meshes", world.renderer().meshCount());
				cubes.addProperty("pending_meshes", world.renderer().pendingCount());
				cubes.addProperty("visible_meshes", world.renderer().visibleMeshCount());
				cubes.addProperty("cave_culled_meshes", world.renderer().caveCulledCount());
				cubes.addProperty("occlusion_tested_meshes", world.renderer().occlusionTestedCount());
				cubes.addProperty("draw_calls", world.renderer().drawCallCount());
				cubes.addProperty("region_buffers", world.renderer().regionBufferCount());
				cubes.addProperty("far_two_phase_frames", world.far().twoPhaseFrames());
				cubes.add("snapshot_cache", gson.toJsonTree(world.renderer().snapshotStats()));
				cubes.addProperty("interior_meshes_skipped", CubeMesher.interiorSkipped());
				point.add("cubes", cubes);
			}
			point.add("run_mesher", gson.toJsonTree(FarMesher.runStats()));

			var stages = new JsonObject();
			var all = new Timings[]{Timings.FRAME, Timings.FAR_MAKE, Timings.FAR_MESH, Timings.FAR_UPLOAD,
					Timings.FAR_DRAW, Timings.FAR_WATER, Timings.CUBE_MESH, Timings.CUBE_UPLOAD, Timings.CUBE_DRAW,
					Timings.CUBE_CAVES, Timings.CUBE_SNAPSHOT, Timings.CUBE_LIGHT, Timings.SERVER_TICK,
					Timings.CUBE_UNLOAD, Timings.CUBE_FLUSH};
			// Paired with all by index: names[i] labels all[i], so a new stage needs an entry in
			// both arrays at the same position.
			var names = new String[]{"frame", "far_generation", "far_mesh", "far_upload", "far_draw", "far_water",
					"cube_mesh", "cube_upload", "cube_draw", "cube_caves", "cube_snapshot", "cube_light",
					"server_cubes", "cube_unload", "cube_flush"};
			for (int i = 0; i < all.length; i++) {
				var total = all[i].total();
				var before = previous.put(all[i], total);
				// First emit reports the whole total; later ones the change. For example, calls
				// 1200 now and 900 before gives 300. Math.max turns a total that went down into 0,
				// not a negative count.
				long count = before == null ? total.calls() : Math.max(0L, total.calls() - before.calls());
				long nanos = before == null ? total.nanos() : Math.max(0L, total.nanos() - before.nanos());
				var stage = new JsonObject();
				stage.addProperty("calls", count);
				stage.addProperty("cpu_ms_total", nanos / 1e6);
				// Guards against dividing by zero when a stage ran no calls in the window.
				stage.addProperty("cpu_ms_mean", count == 0 ? 0 : (nanos / 1e6) / count);
				stages.add(names[i], stage);
			}
			point.add("stages", stages);
			var groups = new LinkedHashMap<String, long[]>();
			for (var sample : FarGpuTimers.drain()) {
				var group = groups.computeIfAbsent(sample.pass(),
						key -> new long[]{0, 0, 0, 0, 0, -1});
				group[0]++;
				group[1] += sample.gpuNanos();
				group[2] += sample.cpuNanos();
				group[3] = Math.max(group[3], sample.gpuNanos());
				group[4] = Math.max(group[4], sample.age());
				group[5] = Math.max(group[5], sample.ranges());
			}
			var passes = new JsonObject();
			groups.forEach((pass, values) -> {
				var out = new JsonObject();
				out.addProperty("samples", values[0]);
				// A group exists only after one sample, so values[0] is at least 1. For example, 4
				// samples totalling 8,000,000 ns give 2.0 ms.
				out.addProperty("gpu_ms_mean", (values[1] / 1e6) / values[0]);
				out.addProperty("cpu_ms_mean", (values[2] / 1e6) / values[0]);
				out.addProperty("gpu_ms_max", values[3] / 1e6);
				out.addProperty("max_age_frames", values[4]);
				out.addProperty("max_ranges", values[5]);
				passes.add(pass, out);
			});
			point.add("sampled_gpu_passes", passes);
			point.addProperty("gpu_query_mode", FarGpuTimers.mode());
			point.addProperty("gpu_query_dropped", FarGpuTimers.dropped());
			var errors = new JsonObject();
			// Only stages with a nonzero failure count appear, so errors is an empty object when
			// nothing failed.
			for (var stage : PerfFailures.Stage.values()) if (PerfFailures.count(stage) > 0) {
				var failure = new JsonObject();
				failure.addProperty("count", PerfFailures.count(stage));
				failure.addProperty("exception_type", PerfFailures.type(stage));
				errors.add(stage.name(), failure);
			}
			point.add("errors", errors);
			point.addProperty("log_dropped", log.dropped());
			log.offer(point.toString());
			// log.failed() is checked after the offer, so a failing log is reported once, on the
			// first emit that sees it.
			if (log.failed() && !warned) {
				warned = true;
				LordaLixMod.LOGGER.warn("Local performance log could not be written");
			}
		}
	}

	/**
	 * Replaces each control character with one space, so the length is unchanged and
	 * value.length() still bounds the cut. The result is capped at 256 chars, and null becomes
	 * "unknown".
	 */
	static String clean(String value) {
		return value == null ? "unknown" : value.replaceAll("[\\p{Cntrl}]", " ").substring(0, Math.min(256, value.length()));
	}

	public static void frame() {
		// With diagnostics off, no State is built and no GL queries run.
		if (!BuildInfo.diagnostics()) return;
		long now = System.nanoTime();
		class_310 minecraft = class_310.method_1551();
		if (state == null) state = new State(minecraft, now);
		if (state.lastFrame != 0) state.frames.add(now - state.lastFrame);
		state.lastFrame = now;
		// Comparing the difference rather than the raw values stays correct if nanoTime wraps.
		// Before the deadline, the difference is negative.
		if (now - state.nextLog < 0) return;
		// The next deadline counts from now, not from the missed deadline, so a long stall yields
		// one record rather than a burst.
		state.nextLog = now + 5_000_000_000L;
		state.emit(minecraft);
	}
}
