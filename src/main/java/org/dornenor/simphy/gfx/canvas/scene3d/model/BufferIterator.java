/*
 * Iterates over the values left in a byte, short, int or float NIO buffer, boxing each as a
 * Number. Reading moves the wrapped buffer's own position, so iteration consumes it and shares
 * that position with any other user of the buffer.
 */
package org.dornenor.simphy.gfx.canvas.scene3d.model;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.Iterator;

public class BufferIterator implements Iterator<Number> {

    private final Buffer buffer;
    private final ByteBuffer byteBuffer;
    private final ShortBuffer shortBuffer;
    private final IntBuffer intBuffer;
    private final FloatBuffer floatBuffer;

    public BufferIterator(Buffer buffer) {
        if (buffer instanceof ByteBuffer) {
            this.buffer = this.byteBuffer = (ByteBuffer) buffer;
            this.shortBuffer = null;
            this.intBuffer = null;
            this.floatBuffer = null;
        } else if (buffer instanceof ShortBuffer) {
            this.byteBuffer = null;
            this.buffer = this.shortBuffer = (ShortBuffer) buffer;
            this.intBuffer = null;
            this.floatBuffer = null;
        } else if (buffer instanceof IntBuffer) {
            this.byteBuffer = null;
            this.shortBuffer = null;
            this.floatBuffer = null;
            this.buffer = this.intBuffer = (IntBuffer) buffer;
        } else if (buffer instanceof FloatBuffer) {
            this.byteBuffer = null;
            this.shortBuffer = null;
            this.intBuffer = null;
            this.buffer = this.floatBuffer = (FloatBuffer) buffer;
        } else {
            // Other buffer kinds such as DoubleBuffer or LongBuffer are rejected here.
            throw new IllegalArgumentException("Unsupported buffer type");
        }
    }

    @Override
    public boolean hasNext() {
        // True while position is below limit; past the end, next throws BufferUnderflowException
        // from the relative get.
        return buffer.hasRemaining();
    }

    @Override
    public Number next() {
        if (byteBuffer != null) {
            // Bytes are read unsigned, so a stored -1 comes back as 255; shorts below likewise
            // give 65535.
            return byteBuffer.get() & 0x000000FF;
        }
        if (shortBuffer != null) {
            return shortBuffer.get() & 0x0000FFFF;
        }
        if (intBuffer != null) {
            // Ints and floats are returned with their signs kept.
            return intBuffer.get();
        }
        if (floatBuffer != null) {
            return floatBuffer.get();
        }
        throw new IllegalStateException();
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException("remove is not allowed");
    }

}
