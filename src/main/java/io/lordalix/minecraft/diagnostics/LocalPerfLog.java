/*
 * Writes JSON lines to a rotating set of size-capped files from one daemon worker thread. Callers
 * hand lines to offer, which only enqueues. The worker drains the queue, tracks the byte size of
 * the current file and rotates before a line would push it past maxBytes. Any IOException marks
 * the log failed; after that, offer rejects every line. close asks the worker to drain and stop,
 * then waits briefly.
 */
package io.lordalix.minecraft.diagnostics;

import java.io.BufferedWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

/// A strictly bounded, off-thread JSON Lines log. `offer` never performs I/O;
/// a full queue drops a line and increments a counter. Oversized or undeliverable
/// records are counted as drops, so disk limits remain byte-exact.
public final class LocalPerfLog implements AutoCloseable {
   /**
    * At most 64 pending lines; beyond that offer drops instead of blocking the caller.
    */
   private final ArrayBlockingQueue<String> queue = new ArrayBlockingQueue<>(64);
   private final java.util.concurrent.atomic.AtomicLong dropped = new java.util.concurrent.atomic.AtomicLong();
   private final java.nio.file.Path directory;
   private final int maxBytes;
   private final int files;
   private final Thread worker;
   private final String header;
   private final int headerBytes;
   /**
    * Both flags are written on one thread and read on the other, hence volatile.
    */
   private volatile boolean closed;
   private volatile boolean failed;

   public LocalPerfLog(java.nio.file.Path directory) { this(directory, 4 * 1024 * 1024, 3, null); }

   /// With a header, one line of it is written each time this log opens a file.
   public LocalPerfLog(java.nio.file.Path directory, String header) {
      this(directory, 4 * 1024 * 1024, 3, header);
   }

   public LocalPerfLog(java.nio.file.Path directory, int maxBytes, int files) {
      this(directory, maxBytes, files, null);
   }

   public LocalPerfLog(
         java.nio.file.Path directory, int maxBytes, int files, String header) {
      // At most eight files, so numbered names stay single-digit.
      if (maxBytes < 64 || files < 1 || files > 8) throw new IllegalArgumentException("Invalid log limits");
      this.directory = directory;
      this.maxBytes = maxBytes;
      this.files = files;
      this.header = header;
      // Counts the trailing newline, matching how line sizes are measured in the loop.
      this.headerBytes = header == null
            ? 0 : header.getBytes(StandardCharsets.UTF_8).length + 1;
      // The header must leave room for lines, since every new file starts with it.
      if (headerBytes > Math.min(16 * 1024, maxBytes / 4))
         throw new IllegalArgumentException("Log header exceeds bound");
      worker = new Thread(this::writeLoop, "Earth performance log");
      worker.setDaemon(true);
      worker.start();
   }

   public boolean offer(String json) {
      // This length check counts chars; the worker checks the real UTF-8 size again and drops
      // anything that still cannot fit.
      if (closed || failed || json.length() > Math.min(16 * 1024, maxBytes / 4) || !queue.offer(json)) {
         dropped.incrementAndGet();
         return false;
      }
      return true;
   }

   public long dropped() { return dropped.get(); }

   public boolean failed() { return failed; }

   private java.nio.file.Path file(int n) {
      return directory.resolve(n == 0 ? "latest.jsonl" : "latest." + n + ".jsonl");
   }

   /**
    * Shifts files up by one, dropping the oldest: with three files, latest.1 replaces latest.2,
    * then latest replaces latest.1. With one file there is nothing to shift, so the current file
    * is deleted.
    */
   private void rotate() throws java.io.IOException {
      if (files == 1) java.nio.file.Files.deleteIfExists(file(0));
      for (int i = files - 1; i >= 1; --i) {
         if (java.nio.file.Files.exists(file(i - 1)))
            java.nio.file.Files.move(file(i - 1), file(i), StandardCopyOption.REPLACE_EXISTING);
      }
   }

   private void writeHeader(BufferedWriter writer) throws java.io.IOException {
      if (header != null) {
         writer.write(header);
         writer.write('\n');
         writer.flush();
      }
   }

   private void writeLoop() {
      BufferedWriter writer = null;
      try {
         java.nio.file.Files.createDirectories(directory);
         // Resumes appending to an existing latest.jsonl, counting its current size toward the
         // limit.
         long bytes = java.nio.file.Files.exists(file(0)) ? java.nio.file.Files.size(file(0)) : 0;
         if (bytes + headerBytes > maxBytes) {
            rotate();
            bytes = 0;
         }
         writer = java.nio.file.Files.newBufferedWriter(
               file(0), StandardCharsets.UTF_8,
               StandardOpenOption.CREATE, StandardOpenOption.APPEND);
         writeHeader(writer);
         bytes += headerBytes;
         while (true) {
            // Exits only once close was requested and the queue is empty, so lines offered before
            // close are still written if the worker gets to them.
            if (closed && queue.isEmpty()) return;
            String line;
            try {
               // The timed poll lets the loop notice close even when no lines arrive.
               line = queue.poll(250, TimeUnit.MILLISECONDS);
            } catch (InterruptedException ignored) {
               continue;
            }
            if (line == null) continue;
            var size = line.getBytes(StandardCharsets.UTF_8).length + 1;
            // One oversized or undeliverable record is visible data loss, never a
            // segment that violates the byte bound before the next rotation.
            if (size > maxBytes - headerBytes) {
               dropped.incrementAndGet();
               continue;
            }
            // Example: maxBytes 64, no header, 50 bytes written and a 20-byte line; 50 + 20 > 64,
            // so the file is rotated and the line starts the new one.
            if (bytes + size > maxBytes) {
               writer.close();
               rotate();
               writer = java.nio.file.Files.newBufferedWriter(
                     file(0), StandardCharsets.UTF_8,
                     StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
               writeHeader(writer);
               bytes = headerBytes;
            }
            writer.write(line);
            writer.write('\n');
            writer.flush();
            bytes += size;
         }
      } catch (java.io.IOException failure) {
         // Pending lines are discarded and the worker ends; offer rejects from now on.
         failed = true;
         queue.clear();
      } finally {
         try {
            if (writer != null) writer.close();
         } catch (java.io.IOException ignored) {}
      }
   }

   @Override
   public void close() {
      closed = true;
      try {
         // Waits at most 500 ms; a worker still running after that is a daemon and will not keep
         // the JVM alive.
         worker.join(500);
      } catch (InterruptedException interrupted) {
         Thread.currentThread().interrupt();
      }
   }
}
