// Stand-in for Minecraft's BufferAllocator (intermediary class_9799): the size a buffer builder starts with.
package net.minecraft;

public class class_9799 implements AutoCloseable {
    final int size;
    private boolean closed;

    /**
     * This reserves no memory, while the game's allocator reserves native memory.
     */
    public class_9799(int size) {
        this.size = size;
    }

    @Override
    public void close() {
        closed = true;
    }
}
