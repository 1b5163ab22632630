package io.lordalix.geography.globe;

import io.lordalix.geography.MissingTerrainException;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpConnectTimeoutException;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Per-host pacing shared by every Earth Platform download. It has two parts:
 * waiting out servers that asked us to slow down, and keeping a server that has
 * stopped answering from being tried on every request.
 */
public final class HostBackoff {

    static final int ATTEMPTS = 5;
    static final long MAX_PAUSE_MS = 30_000;

    /**
     * Pauses are keyed by host alone, while HEALTH is keyed by authority. A slow-down from one
     * port therefore pauses every port of that host. Values are epoch milliseconds when the pause
     * ends.
     */
    private static final Map<String, AtomicLong> UNTIL = new ConcurrentHashMap<>();
    /**
     * Time of the last slow-down warning per host. It starts at 0, so the first warning for a host
     * is always logged.
     */
    private static final Map<String, AtomicLong> LOGGED = new ConcurrentHashMap<>();

    private HostBackoff() {}

    // a host that stops answering altogether is marked down and only probed now and then until it answers again

    /** How many failures in a row mark a host down, unless a connect timed out. */
    static final int DOWN_AFTER = 3;
    /** The shortest span a failure streak must cover before the host is marked down, unless a request timed out. */
    static final long DOWN_STREAK_MS = 1_000;
    static final long FIRST_DOWN_MS = 5_000;
    static final long LONGEST_DOWN_MS = 60_000;

    /**
     * downFor of 0 means the host is up; otherwise it is the current down period. streakStart of 0
     * means no failure streak is running. checking lets only one probe run at a time.
     */
    private static final class Health {
        final AtomicLong failed = new AtomicLong();
        final AtomicLong streakStart = new AtomicLong();
        volatile long downUntil;
        volatile long downFor;
        volatile long downSince;
        final AtomicBoolean checking = new AtomicBoolean();
        volatile String what;
    }

    // keyed by the URI's authority
    private static final Map<String, Health> HEALTH = new ConcurrentHashMap<>();

    private static final Duration CHECK_TIMEOUT = Duration.ofSeconds(20);
    private static volatile HttpClient checker;

    /**
     * Refuses, while {@code uri}'s host is down, any work that would go to it.
     * Once the current down period has passed, starts one background check of
     * the host.
     */
    static void reachable(URI uri, String what) {
        var health = HEALTH.get(String.valueOf(uri.getAuthority()));
        if (health == null || health.downFor == 0) {
            return;
        }
        // Only the caller that wins the flag starts a probe, and this request is refused anyway.
        // The probe's answer only helps later requests.
        if (System.currentTimeMillis() >= health.downUntil && health.checking.compareAndSet(false, true)) {
            check(uri, health);
        }
        throw new MissingTerrainException(what + " server " + uri.getHost()
                + " can't be reached; trying it again shortly");
    }

    // probes with a one-byte range request; any answer below 500, or a slow-down status, means the host is back,
    // anything else doubles the down period up to its longest
    private static void check(URI uri, Health health) {
        Thread.ofVirtual().name("earth-host-check").start(() -> {
            try {
                var http = checker;
                if (http == null) {
                    // Redirects are not followed, so a 3xx answer counts as the host being back.
                    checker = http = HttpClient.newBuilder().connectTimeout(CHECK_TIMEOUT)
                            .followRedirects(HttpClient.Redirect.NEVER).build();
                }
                var request = HttpRequest.newBuilder(uri).timeout(CHECK_TIMEOUT)
                        .header("User-Agent", "earth-platform/check").header("Range", "bytes=0-0").GET().build();

                int status = http.send(request, HttpResponse.BodyHandlers.discarding()).statusCode();
                if (status < 500 || slowDown(status)) {
                    answered(uri);
                    return;
                }
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
            } catch (IOException | RuntimeException ignored) {
                // the host is treated as still down
            } finally {
                health.checking.set(false);
            }
            // Reached only when the probe did not succeed: 5 s, 10, 20, 40, then 60 s from then
            // on.
            health.downFor = Math.min(LONGEST_DOWN_MS, health.downFor * 2);
            health.downUntil = System.currentTimeMillis() + health.downFor;
        });
    }

    static void answered(URI uri) {
        var health = HEALTH.get(String.valueOf(uri.getAuthority()));
        if (health == null) {
            return;
        }
        // Any answer ends the failure streak, so only failures with no answer between them add up.
        health.failed.set(0);
        health.streakStart.set(0);

        if (health.downFor != 0) {
            // Whole seconds since the host was marked down, rounded down.
            long seconds = (System.currentTimeMillis() - health.downSince) / 1000;
            health.downFor = 0;
            System.getLogger("lordalix").log(System.Logger.Level.INFO,
                    "{0} host {1} is reachable again after {2} s; downloads resume", health.what, uri.getHost(), seconds);
        }
    }

    /** Counts a failed request to {@code uri}'s host and marks the host down once the failures add up. */
    static void failed(URI uri, String what, Object why) {
        var host = String.valueOf(uri.getHost());
        // Only a failure creates a record. Until then, reachable and answered return at once for
        // the host.
        var health = HEALTH.computeIfAbsent(String.valueOf(uri.getAuthority()), key -> new Health());
        // Kept for the recovery message logged by answered.
        health.what = what;

        long now = System.currentTimeMillis();

        // Failures while the host is down are not counted. The streak starts afresh after the host
        // answers.
        if (health.downFor != 0) {
            return;
        }

        // The first failure of a streak fixes its start; later ones keep it.
        long streak = health.streakStart.updateAndGet(start -> start == 0 ? now : start);

        // a connect that timed out counts at once; other failures need a streak of several
        boolean connectTimeout = why instanceof HttpConnectTimeoutException;

        // A connect timeout is also an HttpTimeoutException, so it passes the span check too and
        // marks the host down on its first failure. Other failures need three or more.
        if (health.failed.incrementAndGet() < DOWN_AFTER && !connectTimeout) {
            return;
        }
        // For example, three failures within 200 ms don't mark the host down, but a fourth at 1.2
        // s does. A request timeout skips the span check but still needs the count.
        if (now - streak < DOWN_STREAK_MS && !(why instanceof HttpTimeoutException)) {
            return;
        }

        // Checked again under the lock so only one thread sets the down period and logs the
        // warning.
        synchronized (health) {
            if (health.downFor != 0) {
                return;
            }
            health.downSince = now;
            health.downFor = FIRST_DOWN_MS;
            health.downUntil = now + FIRST_DOWN_MS;
        }
        System.getLogger("lordalix").log(System.Logger.Level.WARNING,
                "{0} host {1} is not answering ({2}); places that need it wait until it is back,"
                + " checked every few seconds to a minute", what, host, why);
    }

    /** Whether any host is currently believed down. */
    public static boolean anyDown() {
        for (var health : HEALTH.values()) {
            if (health.downFor != 0) {
                return true;
            }
        }
        return false;
    }

    /** The statuses that ask us to wait rather than say there is nothing. */
    static boolean slowDown(int status) {
        return status == 429 || status == 503;
    }

    /**
     * Waits out any pause previously established for this host, sleeping at most
     * {@link #MAX_PAUSE_MS} at a time. A host that has never asked us to slow down
     * is not recorded and returns immediately.
     */
    static void await(URI uri) throws InterruptedException {
        var until = UNTIL.get(String.valueOf(uri.getHost()));
        if (until == null) {
            return;
        }

        long wait;
        // The end is read again after each sleep because a new pause may have pushed it later.
        // Each sleep is capped at 30 s.
        while ((wait = until.get() - System.currentTimeMillis()) > 0) {
            Thread.sleep(Math.min(wait, MAX_PAUSE_MS));
        }
    }

    /**
     * Records a pause for {@code uri}'s host in response to a slow-down status.
     * Honors the server's {@code Retry-After} when given, else backs off by
     * {@code attempt}; logs at most once a minute per host.
     */
    static void pause(URI uri, HttpResponse<?> response, int attempt, String what) {
        long ms = pauseMillis(response.headers().firstValue("Retry-After").orElse(null), attempt);
        var host = String.valueOf(uri.getHost());
        long until = System.currentTimeMillis() + ms;
        // Keeps the later end, so a shorter pause never cuts a longer one short.
        UNTIL.computeIfAbsent(host, h -> new AtomicLong()).accumulateAndGet(until, Math::max);

        var logged = LOGGED.computeIfAbsent(host, h -> new AtomicLong());
        long now = System.currentTimeMillis();
        long last = logged.get();
        // The compare-and-set lets only one of several racing threads log. Seconds round up: 1500
        // ms logs as 2 s.
        if (now - last > 60_000 && logged.compareAndSet(last, now)) {
            System.getLogger("lordalix").log(System.Logger.Level.WARNING,
                    "{0} host {1} asked us to slow down (HTTP {2}); pausing downloads from it for {3} s",
                    what, host, response.statusCode(), (ms + 999) / 1000);
        }
    }

    /**
     * How long to pause in response to a slow-down status: the server's {@code Retry-After} when given as
     * delta-seconds, else an exponential back-off for the attempt, clamped to {@link #MAX_PAUSE_MS}.
     */
    static long pauseMillis(String retryAfter, int attempt) {
        if (retryAfter != null) {
            try {
                // Delta-seconds clamp to 1–30 s: "120" gives 30000 ms, "0" gives 1000 ms.
                return Math.max(1_000, Math.min(MAX_PAUSE_MS, Long.parseLong(retryAfter.trim()) * 1_000));

            } catch (NumberFormatException _ignored) {
                // an HTTP-date Retry-After: fall through to the exponential back-off
            }
        }
        // Attempt 1 gives 1 s, 2 gives 2 s, 3 gives 4 s; 6 or more gives 32 s, clamped to 30 s.
        // Attempts below 1 give 1 s.
        return Math.min(MAX_PAUSE_MS, 1_000L << Math.max(0, Math.min(attempt - 1, 5)));
    }
}
