package io.lordalix.minecraft.cubic.client;

import java.util.AbstractQueue;
import java.util.Collections;
import java.util.Iterator;
import java.util.Objects;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Consumer;

/** A result queue that disposes of values offered after it was closed, and of those left in it at close. */
final class OwnedResultQueue<T> extends AbstractQueue<T> implements AutoCloseable {
	private final ConcurrentLinkedQueue<T> queue = new ConcurrentLinkedQueue<>();
	private final Consumer<? super T> dispose;
	private volatile boolean closed;

	OwnedResultQueue(Consumer<? super T> dispose) { this.dispose = Objects.requireNonNull(dispose); }

	@Override
	public boolean offer(T value) {
		Objects.requireNonNull(value);
		// closed is read under the same lock close() sets it with, so each value is either queued
		// before the drain or disposed here, never both and never lost.
		synchronized (this) {
			if (!closed) {
				queue.add(value);
				return true;
			}
		}
		// Disposal runs outside the lock, so a slow disposer holds up neither other offers nor
		// close. The offer still reports true because the value was taken either way.
		dispose.accept(value);
		return true;
	}

	boolean isClosed() { return closed; }

	@Override public T poll() { return queue.poll(); }
	@Override public T peek() { return queue.peek(); }
	@Override public int size() { return queue.size(); }
	@Override public boolean isEmpty() { return queue.isEmpty(); }
	/**
	 * A read-only view: values leave only through poll or close.
	 */
	@Override public Iterator<T> iterator() { return Collections.unmodifiableCollection(queue).iterator(); }

	@Override
	public void close() {
		// Once closed is set under the lock no offer can still add, so the drain below sees every queued value.
		synchronized (this) {
			closed = true;
		}
		for (T value; (value = queue.poll()) != null; ) dispose.accept(value);
	}
}
