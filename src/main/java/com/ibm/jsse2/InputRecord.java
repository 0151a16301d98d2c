package com.ibm.jsse2;

import java.nio.ByteBuffer;

/**
 * The input buffer that the record layer reads the next record from.
 */
final class InputRecord
{
    final ByteBuffer in;

    InputRecord(ByteBuffer in)
    {
        this.in = in;
    }
}
