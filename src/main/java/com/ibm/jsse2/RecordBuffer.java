package com.ibm.jsse2;

import java.nio.ByteBuffer;

/**
 * Application data to send, and the caller's buffer that its records are written into.
 */
final class RecordBuffer
{
    final ByteBuffer buffer;
    private final ByteBuffer data;
    private int reserved;

    RecordBuffer(ByteBuffer data, ByteBuffer buffer)
    {
        this.data = data;
        this.buffer = buffer;
    }

    // application bytes not yet sent
    int available()
    {
        return data.remaining();
    }

    // copies the next n bytes into the buffer at its position
    void reserve(int n)
    {
        ByteBuffer next = data.duplicate();
        next.position(data.position() + reserved);
        next.limit(next.position() + n);
        buffer.put(next);
        reserved += n;
    }

    // moves the application data past what was reserved
    void resetPosition()
    {
        data.position(data.position() + reserved);
        reserved = 0;
    }
}
