package io.lordalix.minecraft.cubic.far;

import io.lordalix.geography.globe.DataWaits;
import io.lordalix.geography.globe.MemoryPressure;
import io.lordalix.geography.globe.NamedThreads;
import io.lordalix.geography.globe.TickShare;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * the threads in which far terrain is made
 * 
 * a worker that waits for data does not count as running, so another job may start 
 * in its place, up to the most allowed. fewer jobs run when memory is short, 
 * when workers are given way to other work, or while held
 */
public final class FarWorkers {

    /** the longest a worker whose data wait has ended waits for its turn to go on */
    private static final long TURN_NANOS = 250_000_000;


    /**
     * most is never below busy
     */
    private final int busy;
    private final int most;
    private final ExecutorService threads;
    private final Object gate = new Object();

    /** jobs started and not finished, workers waiting for data, and of those the ones whose wait has ended and wait for a turn */
    private int running;
    private int waiting;
    private int turns;

    private volatile boolean held;
    /** how many of the busy workers are given way to other work */
    private volatile int taken;

    public FarWorkers(String name, int busy, int most) {
        this.busy = busy;
        this.most = Math.max(busy, most);
        ThreadFactory named = NamedThreads.numbered(name, 1);
        // each worker thread has its data wait hook set before it runs its first job
        this.threads = Executors.newFixedThreadPool(this.most, job -> named.newThread(() -> {
            DataWaits.watch(this::waiting);
            job.run();
        }));
    }

    /** how many jobs may run at once */
    public int allowed() {
        synchronized (gate) {
            // never fewer than half the busy count, however many are given way
            int atWork = Math.max((busy + 1) / 2, busy - taken);
            if (MemoryPressure.high() || MemoryPressure.tight()) {
                // halved but never below one: 4 becomes 2
                return Math.max(1, atWork / 2);
            }
            // workers waiting for data leave room for others, unless held
            return held ? atWork : Math.min(most, atWork + waiting - turns);
        }
    }

    /** while held, workers waiting for data leave no room for other jobs */
    public void hold(boolean held) {
        if (this.held == held) {
            return;
        }
        this.held = held;
        // only letting go raises allowed, so only then are waiting jobs woken
        if (!held) {
            synchronized (gate) {
                gate.notifyAll();
            }
        }
    }

    /** how many of the busy workers give way to other work now */
    public void giveWay(int taken) {
        int before = this.taken;
        this.taken = Math.max(0, taken);
        // only fewer given way raises allowed and needs a wake up
        if (this.taken < before) {
            synchronized (gate) {
                gate.notifyAll();
            }
        }
    }

    /** counts a worker's wait for data, and when it ends lets the worker wait a while for its turn */
    private void waiting(boolean now) {
        synchronized (gate) {
            if (now) {
                this.waiting++;
                // allowed has just grown, so a job held at the gate may start
                gate.notifyAll();
                return;
            }
            this.turns++;
            try {
                long until = System.nanoTime() + TURN_NANOS;
                long left;
                // waits while the workers not waiting for data already fill busy, for up to 250
                // ms, then goes on regardless; the wait is at least 1 ms, since wait(0) would not
                // time out
                while (this.running - this.waiting >= this.busy && (left = until - System.nanoTime()) > 0) {
                    gate.wait(Math.max(1, left / 1_000_000));
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } finally {
                // both counts drop even when interrupted, so allowed does not stay raised
                this.turns--;
                this.waiting--;
            }
        }
    }

    public void execute(Runnable job) {
        this.threads.execute(() -> {
            TickShare.giveWay();
            synchronized (gate) {
                try {
                    // allowed takes the gate too, which this thread already holds
                    while (running >= allowed()) {
                        // under memory pressure the count is looked at again every 250 ms, otherwise only when notified
                        gate.wait(MemoryPressure.high() ? 250L : 0L);
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    // an interrupted job is dropped without being run
                    return;
                }
                running++;
            }
            try {
                // runs outside the gate, so other jobs can start and finish meanwhile
                MemoryPressure.runHeavy(job);
            } finally {
                synchronized (gate) {
                    running--;
                    // a finished job frees a place, and also changes running minus waiting, which
                    // the workers waiting for a turn look at
                    gate.notifyAll();
                }
            }
        });
    }

    public void shutdownNow() {
        this.threads.shutdownNow();
    }

}
