package com.ibm.jsse2;

/**
 * The 64-bit sequence number of the records.
 */
final class SequenceCounter
{
    private long value;

    byte[] getBytes()
    {
        byte[] bytes = new byte[8];
        for (int i = 0; i < 8; i++) {
            bytes[i] = (byte)(value >>> (56 - 8 * i));
        }
        return bytes;
    }

    void increment()
    {
        value++;
    }
}
