package com.net.json;

import com.android.volley.toolbox.ByteArrayPool;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Stream that writes to a pooled byte[]. When the byte[] reaches capacity, it will be automatically
 * expanded by {@link #ensureCapacity}.
 * <p/>
 * The {@link #close()} and {@link #finalize()} methods return any acquired byte[]'s to the internal
 * {@link ByteArrayPool}.
 * <p>
 * It is not safe to use this instance after calling {@link #close()}.
 */
public final class PooledByteArrayOutputStream extends ByteArrayOutputStream {

    private final ByteArrayPool pool;

    public PooledByteArrayOutputStream(ByteArrayPool byteArrayPool, int initialRequestSize) {
        this.pool = byteArrayPool;
        // Always asks for at least 256 bytes, so a size of 10 still requests 256. The pooled array
        // replaces the stream's own buffer.
        this.buf = this.pool.getBuf(Math.max(initialRequestSize, 256));
    }

    /**
     * Return the pooled byte[].
     */
    @Override
    public final void close() throws IOException {
        // Gives the buffer back and drops the reference, so a later write fails on the null buffer
        // instead of touching an array the pool may hand out again.
        pool.returnBuf(this.buf);
        this.buf = null;
        super.close();
    }

    @Override
    public final void finalize() {
        pool.returnBuf(buf);
    }

    /**
     * Ensure that at least additionalSize bytes are available to be written to the internal byte[].
     * This method acquires new capacity from the internal {@link ByteArrayPool} if necessary.
     * <p>
     * Note: This method does not synchronize. All callers must synchronize accordingly.
     */
    private void ensureCapacity(int additionalSize) {
        // Grows to twice the needed size. With 200 bytes in a 256-byte buffer, writing 100 more
        // asks for (200 + 100) * 2 = 600. Only the count bytes written are copied, and the old
        // array goes back to the pool after the copy.
        if (this.count + additionalSize > this.buf.length) {
            // Increase size to accomodate new requirements with padding
            byte[] expandedBuffer = pool.getBuf((this.count + additionalSize) * 2);
            System.arraycopy(this.buf, 0, expandedBuffer, 0, this.count);
            pool.returnBuf(this.buf);
            this.buf = expandedBuffer;
        }
    }

    @Override
    public final synchronized void write(byte[] buffer, int offset, int len) {
        // Capacity is checked inside the synchronized write methods, which provides the locking
        // ensureCapacity requires.
        ensureCapacity(len);
        super.write(buffer, offset, len);
    }

    @Override
    public final synchronized void write(int oneByte) {
        ensureCapacity(1);
        super.write(oneByte);
    }
}
