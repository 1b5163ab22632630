package io.lordalix.minecraft.cubic.play;

import io.lordalix.geography.globe.ClimateSource;
import io.lordalix.geography.globe.HostBackoff;
import io.lordalix.geography.globe.TerrariumTileSource;
import io.lordalix.geography.globe.WorldCoverSource;
import io.lordalix.minecraft.cubic.CubicSettings;
import io.lordalix.minecraft.platform.Platform;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

/**
 * What the loading Earth screen should say while the player waits out the
 * downloads: how busy the downloads are and whether the tile host can be
 * reached. Updates to each player are throttled.
 */
public final class EarthStatus {

	/**
	 * These bytes go into the payload as they are, so renumbering them changes what the receiving
	 * side reads.
	 */
	public static final byte PLAYING = 0;
	public static final byte PREPARING = 1;

	public static final byte OK = 0;
	public static final byte UNREACHABLE = 1;
	public static final byte OFFLINE_MODE = 2;

	private static final int WINDOW = 15;

	/**
	 * @param phase        PLAYING or PREPARING
	 * @param problem      OK, UNREACHABLE or OFFLINE_MODE
	 * @param downloading  Terrarium requests currently in flight, server-wide
	 * @param recent       downloads finished since two samples ago
	 * @param waitedSeconds how long the player has waited
	 * @param place        the place in words ("" when playing)
	 */
	public record Payload(byte phase, byte problem, int downloading, int recent, int waitedSeconds, String place)
			implements class_8710 {
		public static final class_8710.class_9154<Payload> TYPE = new class_8710.class_9154<>(
				class_2960.method_60655("lordalix", "earth_status"));
		public static final class_9139<class_2540, Payload> CODEC = class_9139.method_56437(
				(buf, p) -> {
					// The writer and the reader below must keep the same field order; place is
					// capped at 256 on both sides.
					buf.method_52997(p.phase);
					buf.method_52997(p.problem);
					buf.method_10804(p.downloading);
					buf.method_10804(p.recent);
					buf.method_10804(p.waitedSeconds);
					buf.method_10788(p.place, 256);
				},
				buf -> new Payload(buf.readByte(), buf.readByte(), buf.method_10816(), buf.method_10816(), buf.method_10816(), buf.method_10800(256)));

		@Override
		public class_8710.class_9154<Payload> method_56479() {
			return TYPE;
		}
	}

	/** Download totals over the last WINDOW samples, one sample per second. */
	private final long[] downloads = new long[WINDOW];
	private final long[] failures = new long[WINDOW];
	private int second;
	private int downloading;
	private int recent;
	private volatile boolean unreachable;
	private CompletableFuture<Boolean> probe;
	private long nextProbe;

	/** Takes one sample; called once per second. */
	void sample(long now) {
		TerrariumTileSource.Stats tiles = CubicSettings.tiles().stats();
		WorldCoverSource.Stats cover = CubicSettings.cover().stats();
		ClimateSource.Stats climate = CubicSettings.climate().stats();

		long totalDownloads = tiles.downloads() + cover.downloads() + climate.downloads();
		long totalFailures = tiles.failures() + cover.failures() + climate.failures();

		// A ring of WINDOW slots. With second at 20 before the increment: slot 5, last 3 (two
		// samples back), oldest 6 (the sample written WINDOW - 1 seconds ago).
		int slot = second++ % WINDOW;
		int last = (slot + WINDOW - 2) % WINDOW;
		int oldest = (slot + 1) % WINDOW;

		downloads[slot] = totalDownloads;
		failures[slot] = totalFailures;
		downloading = tiles.inFlight();
		// After the increment, second > 2 means at least three samples exist, so the slot two back
		// was really written.
		recent = second > 2 ? (int) (totalDownloads - downloads[last]) : 0;

		// three failures and not one finished download across the whole
		// window: something broke. Failures alone never count.
		boolean full = second > WINDOW;
		// Until every slot has been written, oldest still holds zero and would make the window
		// look busier than it is.
		boolean failing = full && totalFailures - failures[oldest] >= 3 && totalDownloads == downloads[oldest];
		// Only a finished probe updates the flag; reach() turns any exception into false.
		if (probe != null && probe.isDone()) {
			unreachable = !probe.getNow(true);
			probe = null;
		}
		// At most one probe runs at a time, and at most one starts every 15 seconds; offline mode
		// never probes.
		if (probe == null && (failing || unreachable) && now >= nextProbe && !offlineMode()) {
			probe = reach();
			nextProbe = now + 15_000;
		}
		// only a download finished since the previous sample clears it
		if (unreachable && totalDownloads > downloads[(slot + WINDOW - 1) % WINDOW]) {
			unreachable = false;
		}
	}

	/** Offline mode, switched on by the lordalix.earth.offline system property. */
	static boolean offlineMode() {
		return Boolean.getBoolean("lordalix.earth.offline");
	}

	boolean unreachable() {
		// also unreachable while any host is backing off
		return unreachable || HostBackoff.anyDown();
	}

	/** One cheap liveness ping: any answer below 500 on the root tile means the mirror is up. */
	private static CompletableFuture<Boolean> reach() {
		return CompletableFuture.supplyAsync(() -> {
			try {
				HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(8)).build();
				HttpRequest request = HttpRequest.newBuilder(CubicSettings.hosted(TerrariumTileSource.AWS_TERRAIN_TILES).resolve("0/0/0.png"))
						.timeout(Duration.ofSeconds(10))
						.method("HEAD", HttpRequest.BodyPublishers.noBody())
						.build();
				// A HEAD request with the body discarded. Anything under 500, 404 included, counts
				// as reachable, while a timeout or connection error gives false.
				return http.send(request, HttpResponse.BodyHandlers.discarding()).statusCode() < 500;
			} catch (Exception unreachable) {
				return false;
			}
		});
	}

	/** Sends a liveness ping now, unless one is running or the last was too recent. */
	void suspect(long now) {
		// Shares nextProbe with sample, so the 15-second spacing holds across both callers.
		if (probe == null && !offlineMode() && now >= nextProbe) {
			probe = reach();
			nextProbe = now + 15_000;
		}
	}

	Payload payload(byte phase, byte problem, int waitedSeconds, String place) {
		return new Payload(phase, problem, downloading, recent, waitedSeconds, place);
	}

	/**
	 * A playing-phase payload. It carries the download numbers only while the
	 * player's own terrain is still waiting.
	 */
	Payload playing(byte problem, boolean ownTerrainWaiting) {
		// Waited seconds and place are always zero and empty while playing.
		return ownTerrainWaiting
				? payload(PLAYING, problem, 0, "")
				: new Payload(PLAYING, problem, 0, 0, 0, "");
	}

	// throttle: an unchanged payload is resent at most every five seconds
	private final Map<UUID, Payload> sent = new HashMap<>();
	private final Map<UUID, Long> sentAt = new HashMap<>();

	void send(class_3222 player, Payload payload, long now) {
		UUID id = player.method_5667();
		// Record equality compares all six fields, so any change goes out at once; a first send
		// finds null and always goes out.
		if (payload.equals(sent.get(id)) && now - sentAt.getOrDefault(id, 0L) < 5_000) return;
		sent.put(id, payload);
		sentAt.put(id, now);
		Platform.INSTANCE.sendToPlayer(player, payload);
	}

	/**
	 * Call this when a player leaves, or both maps keep the player's entry.
	 */
	void forget(UUID player) {
		sent.remove(player);
		sentAt.remove(player);
	}
}
