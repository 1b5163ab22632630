package io.lordalix.geography.globe;

import io.lordalix.geography.MissingTerrainException;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The transfers shared by the sources that read byte ranges of large remote
 * files: ranged HTTP downloads with a bounded number of concurrent transfers,
 * per-host backoff, coalescing of in-flight loads, and joining a batch of
 * loads with failure propagation.
 *
 * <p>The HTTP client completes on this class's own fixed pool of daemon
 * threads, released by {@link #close}.
 */
final class RangeFiles implements AutoCloseable {
    private final String what;
    private final String agent;
    private final Duration timeout;
    private final HttpClient http;
    private final Semaphore transfers;
    private final ExecutorService executor;

    /**
     * Counted once per 200 or 206 answer; neither a disk read nor a 404 or 403 counts here.
     */
    final AtomicLong downloads = new AtomicLong();
    final AtomicLong diskHits = new AtomicLong();
    /**
     * Counted only by the leader of a single flight whose load failed, not by the callers that
     * waited on it.
     */
    final AtomicLong failures = new AtomicLong();

    RangeFiles(String what, String agent, String threadName,
               int maxConcurrentTransfers, Duration timeout) {
        this.what = what;
        this.agent = agent;
        this.timeout = timeout;
        // Permits and pool threads are both set to maxConcurrentTransfers, so each admitted
        // transfer can have a thread to complete on.
        this.transfers = new Semaphore(maxConcurrentTransfers);
        this.executor = Executors.newFixedThreadPool(
                maxConcurrentTransfers, NamedThreads.daemon(threadName));
        // A redirect answer is not followed: its status is under 500 and is neither 200 nor 206,
        // so it uses up an attempt.
        this.http = HttpClient.newBuilder().connectTimeout(timeout)
                .followRedirects(HttpClient.Redirect.NEVER).executor(executor).build();
    }

    /**
     * Downloads {@code length} bytes at {@code offset} as an HTTP byte range
     * from {@code uri}, counted as a load wait by {@link DataWaits} for the
     * duration of the transfer.
     *
     * @return the bytes, or {@code null} on an HTTP 404 or 403
     * @throws MissingTerrainException once three attempts have failed
     */
    byte[] fetch(URI uri, long offset, int length) throws IOException, InterruptedException {
        DataWaits.before();
        try {
            return transfer(uri, offset, length);
        } finally {
            DataWaits.after();
        }
    }

    /**
     * Up to three attempts with growing sleeps between them, each gated by
     * {@link HostBackoff} and by a transfer permit. A slow-down answer pauses
     * the host and does not use up an attempt, at most four times.
     */
    private byte[] transfer(URI uri, long offset, int length) throws IOException, InterruptedException {
        // The Range end is inclusive: offset 1000 and length 500 ask for "bytes=1000-1499".
        HttpRequest request = HttpRequest.newBuilder(uri).timeout(timeout)
                .header("User-Agent", "earth-platform/" + agent)
                .header("Range", "bytes=" + offset + "-" + (offset + length - 1))
                .GET().build();
        IOException last = null;
        int slowSince = 0;
        for (int attempt = 0; attempt < ATTEMPTS; attempt++) {
            // No sleep before the first attempt; attempt 1 sleeps 500 ms and attempt 2 sleeps 1000
            // ms.
            if (attempt > 0) Thread.sleep(250L << attempt);
            HostBackoff.await(uri);
            HostBackoff.reachable(uri, what);
            // Acquired outside the try, so an interrupted acquire never releases a permit it did
            // not take.
            transfers.acquire();
            try {
                // Checked again because waiting for the permit may take long.
                HostBackoff.reachable(uri, what);
                long started = System.nanoTime();
                HttpResponse<byte[]> response = http.send(request,
                        HttpResponse.BodyHandlers.ofByteArray());
                int status = response.statusCode();
                // Server errors other than slow-downs count against the host.
                if (status < 500 || HostBackoff.slowDown(status)) {
                    HostBackoff.answered(uri);
                } else {
                    HostBackoff.failed(uri, what, "HTTP " + status);
                }
                if (status != 206 && status != 200) {
                    // These return at once, without using the remaining attempts.
                    if (status == 404 || status == 403) return null;
                    last = new IOException("HTTP " + status + " for " + uri);
                    // slowSince is never reset, so at most four slow-downs per call are free; the
                    // fifth and later ones use up an attempt.
                    if (HostBackoff.slowDown(status) && ++slowSince < OVERTURNS_MAX) {
                        // Wait as the host asks; this attempt is not used up.
                        HostBackoff.pause(uri, response, slowSince, what);
                        // The loop's increment brings this back to the same attempt, so that
                        // attempt's sleep is repeated.
                        attempt--;
                    }
                    continue;
                }
                downloads.incrementAndGet();
                byte[] body = response.body();
                Downloads.count(what, body.length, System.nanoTime() - started);
                // Example: offset 1000, length 500, and a 200 carrying 4000 bytes yields bytes
                // 1000 to 1499.
                if (status == 200 && (offset != 0 || body.length > length)) {
                    // A server that ignores the range sends the whole file:
                    // carve the requested slice out of it.
                    int from = (int) offset;
                    int to = (int) Math.min(body.length, offset + length);
                    body = Arrays.copyOfRange(body, from, to);
                }
                return body;
            } catch (InterruptedIOException interrupted) {
                // It is not reported to HostBackoff, and no further attempt is made.
                throw interrupted; // cancellation is not a transient transport failure
            } catch (IOException network) {
                last = network;
                HostBackoff.failed(uri, what, network);
            } finally {
                // The permit is held for one attempt only, so sleeps and backoff waits never hold
                // it.
                transfers.release();
            }
        }
        throw new MissingTerrainException(what + " download failed after retries: " + uri + " (" + last + ")");
    }

    private static final int ATTEMPTS = 3;

    /** Bound on the slow-down count below which a slow-down does not use up an attempt. */
    private static final int OVERTURNS_MAX = 5;

    /**
     * Runs {@code loads}, each on its own virtual thread through
     * {@link MemoryPressure#runHeavy}, and waits for every one, rethrowing the
     * first failure once all have finished.
     */
    static void all(List<Runnable> loads) {
        RuntimeException first = null;
        // Closing the executor waits for every submitted load, so the first failure is only thrown
        // once all have ended.
        try (ExecutorService threads = Executors.newVirtualThreadPerTaskExecutor()) {
            List<Future<?>> running = new ArrayList<>(loads.size());
            for (Runnable load : loads) running.add(
                    threads.submit(() -> MemoryPressure.runHeavy(load)));
            for (Future<?> load : running) {
                try {
                    DataWaits.get(load);
                } catch (ExecutionException e) {
                    // Only the first failure in submission order is kept. A cause that is not a
                    // RuntimeException, such as an Error, is wrapped with its text.
                    if (first == null) first = e.getCause() instanceof RuntimeException runtime
                            ? runtime : new MissingTerrainException(String.valueOf(e.getCause()));
                } catch (InterruptedException e) {
                    // The interrupt flag is restored so callers still see it after this exception.
                    Thread.currentThread().interrupt();
                    throw new MissingTerrainException("Interrupted while prefetching");
                }
            }
        }
        if (first != null) throw first;
    }

    /**
     * Runs {@code load} once per {@code key} at a time: followers wait on the
     * in-flight result instead of loading the same thing again.
     */
    <K, T> T singleFlight(Map<K, CompletableFuture<T>> flights, K key, Load<T> load, String piece) {
        TickShare.giveWay();
        CompletableFuture<T> mine = new CompletableFuture<>();
        // The flights map must be concurrent, so that exactly one caller becomes the leader for a
        // key.
        CompletableFuture<T> shared = flights.putIfAbsent(key, mine);
        if (shared == null) {
            try {
                // Every outcome completes the future, so followers never wait
                // on an abandoned flight.
                MemoryPressure.runHeavy(() -> {
                    try {
                        // The leader runs the load on its own thread; followers only wait.
                        mine.complete(load.get());
                    } catch (Throwable failure) {
                        failures.incrementAndGet();
                        mine.completeExceptionally(failure);
                    }
                });
            } finally {
                // Only this flight's own entry is removed. Results are not kept, so a later call
                // for the same key loads again.
                flights.remove(key, mine);
            }
            shared = mine;
        }
        // The leader also goes through await, so its own failure surfaces as a
        // MissingTerrainException, just as it does for followers.
        return await(shared, piece);
    }

    /**
     * Waits on a load, up to four times the transfer timeout, through
     * {@link DataWaits#get}, translating its failures into
     * {@link MissingTerrainException}.
     */
    <T> T await(CompletableFuture<T> future, String piece) {
        try {
            // For example, a 30 s transfer timeout allows a 120 000 ms wait.
            return DataWaits.get(future, timeout.toMillis() * 4, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new MissingTerrainException("Interrupted waiting for " + piece);
        } catch (TimeoutException e) {
            throw new MissingTerrainException("Timed out waiting for " + piece);
        } catch (ExecutionException e) {
            // Passed through unwrapped; any other cause is wrapped together with the piece name.
            if (e.getCause() instanceof MissingTerrainException missing) throw missing;
            throw new MissingTerrainException(piece + " failed: " + e.getCause());
        }
    }

    /** Releases the transfer pool. */
    @Override
    public void close() {
        // This interrupts the pool threads, so transfers still in flight may fail.
        executor.shutdownNow();
    }

    interface Load<T> {
        T get() throws IOException, InterruptedException;
    }
}
