/*
 * Optional GPU timing of render passes, switched on by a system property. frame() must run once
 * per frame: it counts frames, and on its first call it probes the OpenGL context. It then picks
 * paired timestamp queries or single non-nested elapsed queries and builds a GpuQueryRing around
 * callbacks for that mode, which it polls from then on. Passes bracket their work with begin(pass)
 * and end(token); drain() and dropped() read results out. close() frees the ring and rearms the
 * probe.
 */
package io.lordalix.minecraft.cubic.client;

import io.lordalix.minecraft.LordaLixMod;

import java.util.List;

import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL15C;
import org.lwjgl.opengl.GL33C;
import org.lwjgl.opengl.GLCapabilities;

final class FarGpuTimers {
    /**
     * Timing stays off unless lordalix.far.gpuTimers is "true". The sample period comes from
     * lordalix.far.gpuSampleEvery, with a default of 120, clamped to 1..3600.
     */
    private static final boolean ENABLED = Boolean.parseBoolean(
            System.getProperty("lordalix.far.gpuTimers", "false"));
    private static final int SAMPLE_EVERY = Math.clamp(
            Integer.getInteger("lordalix.far.gpuSampleEvery", 120), 1, 3_600);

    /**
     * ring stays null until a probe finds usable queries, and it is null again after close().
     */
    private static GpuQueryRing ring;
    private static boolean checked;
    private static String mode = "inactive";
    private static long frame;

    static String mode() {
        return mode;
    }

    static int sampleEvery() {
        return SAMPLE_EVERY;
    }

    private FarGpuTimers() {}

    /** Count a frame, set up the query ring on first use and poll it. */
    static void frame() {
        if (!ENABLED) return;
        frame++;
        if (!checked) {
            // checked is set before probing, so a failed probe is not repeated each frame; mode
            // then stays "unavailable" until close().
            checked = true;
            mode = "unavailable";
            GLCapabilities caps = GL.getCapabilities();
            // Timing needs OpenGL 3.3 or the timer-query extension, and both query entry points
            // must be loaded.
            if ((!caps.OpenGL33 && !caps.GL_ARB_timer_query)
                    || caps.glQueryCounter == 0 || caps.glGetQueryObjectui64v == 0) {
                LordaLixMod.LOGGER.info(
                        "Far GPU timestamps unavailable on this context");
                return;
            }
            int timestampBits = GL15C.glGetQueryi(GL33C.GL_TIMESTAMP,
                    GL15C.GL_QUERY_COUNTER_BITS);
            int elapsedBits = GL15C.glGetQueryi(GL33C.GL_TIME_ELAPSED,
                    GL15C.GL_QUERY_COUNTER_BITS);
            // Timestamp pairs are preferred when the context reports 1 to 64 timestamp counter
            // bits. Otherwise the elapsed-query bit count is used, and a count outside 1..64
            // disables timing.
            boolean timestamp = timestampBits > 0 && timestampBits <= Long.SIZE;
            int bits = timestamp ? timestampBits : elapsedBits;
            if (bits <= 0 || bits > Long.SIZE) {
                LordaLixMod.LOGGER.info(
                        "Far GPU queries unavailable: timestamp={} elapsed={} counter bits",
                        timestampBits, elapsedBits);
                return;
            }
            mode = timestamp ? "timestamp_pairs" : "non_nested_elapsed";
            // The ring receives these callbacks, System::nanoTime as a CPU clock, 128, 120 and the
            // counter bits; the log line below calls these 128 pairs and a 120-frame age cap.
            ring = new GpuQueryRing(new GpuQueryRing.Queries() {
                @Override public int create() {
                    return GL15C.glGenQueries();
                }

                @Override public void stamp(int query) {
                    GL33C.glQueryCounter(query, GL33C.GL_TIMESTAMP);
                }

                @Override public boolean available(int query) {
                    return GL15C.glGetQueryObjecti(query, GL15C.GL_QUERY_RESULT_AVAILABLE) != 0;
                }

                @Override public long result(int query) {
                    return GL33C.glGetQueryObjectui64(query, GL15C.GL_QUERY_RESULT);
                }

                @Override public boolean canBegin() {
                    // One OpenGL elapsed-query target cannot be nested.
                    // If another query already occupies it, skip this sample.
                    return timestamp || GL15C.glGetQueryi(GL33C.GL_TIME_ELAPSED,
                            GL15C.GL_CURRENT_QUERY) == 0;
                }

                // In timestamp mode, a sample is two queries stamped at begin and end. In elapsed
                // mode, only start is a query, bracketing the pass, and its result is the elapsed
                // time itself.
                @Override public void begin(int start, int ignoredEnd) {
                    if (timestamp) stamp(start);
                    else GL15C.glBeginQuery(GL33C.GL_TIME_ELAPSED, start);
                }

                @Override public void end(int start, int end) {
                    if (timestamp) {
                        stamp(end);
                        return;
                    }
                    // Only end the elapsed query if it is still this pass's own.
                    if (GL15C.glGetQueryi(GL33C.GL_TIME_ELAPSED, GL15C.GL_CURRENT_QUERY) == start)
                        GL15C.glEndQuery(GL33C.GL_TIME_ELAPSED);
                }

                @Override public boolean finish(int start, int end) {
                    // Skip the record when another elapsed query is active
                    // instead of ending that one.
                    if (!timestamp && GL15C.glGetQueryi(GL33C.GL_TIME_ELAPSED,
                            GL15C.GL_CURRENT_QUERY) != start) return false;
                    end(start, end);
                    return true;
                }

                @Override public boolean availablePair(int start, int end) {
                    // In elapsed mode, only the start query has to be ready.
                    return timestamp ? available(start) && available(end) : available(start);
                }

                @Override public long elapsed(int start, int end) {
                    return timestamp ? result(end) - result(start) : result(start);
                }

                @Override public void delete(int query) {
                    // An elapsed query that is still active is ended before deletion.
                    if (!timestamp && GL15C.glGetQueryi(GL33C.GL_TIME_ELAPSED,
                            GL15C.GL_CURRENT_QUERY) == query) {
                        GL15C.glEndQuery(GL33C.GL_TIME_ELAPSED);
                    }
                    GL15C.glDeleteQueries(query);
                }
            }, System::nanoTime, 128, 120, bits);
            LordaLixMod.LOGGER.info("Far GPU diagnostics enabled: {} {} bits, 128 pairs, 120-frame age cap; occupied elapsed-query targets are skipped",
                            timestamp ? "timestamp pairs" : "non-nested TIME_ELAPSED",
                            bits);
        }
        if (ring != null) ring.poll(frame);
    }

    static long begin(String pass) {
        // Only every SAMPLE_EVERY-th frame is timed. With the default of 120, frames 120, 240 and
        // so on get a token from the ring, and all other frames get 0.
        return ENABLED && ring != null && frame % SAMPLE_EVERY == 0
                ? ring.begin(pass, frame) : 0L;
    }

    static void end(long token) {
        // The one-argument form passes -1 for both ranges and faces.
        end(token, -1, -1);
    }

    static void end(long token, int ranges, int faces) {
        if (ring != null) ring.end(token, ranges, faces);
    }

    /**
     * With no ring, there is nothing to report: an empty list here and 0 from dropped().
     */
    static List<GpuQueryRing.Sample> drain() {
        return ring == null ? List.of() : ring.drain();
    }

    static long dropped() {
        return ring == null ? 0L : ring.dropped();
    }

    static void close() {
        if (ring != null) {
            ring.close();
            ring = null;
        }
        // Clearing checked makes the next frame() probe the context again.
        checked = false;
        mode = "inactive";
    }
}
