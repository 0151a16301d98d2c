package com.ibm.jsse2;

/**
 * Takes the handshake messages as the output record sends them.
 */
interface HandshakeWriter
{
    void consume(byte[] buf, int offset, int len);

    // drops what was taken so far
    void finish();
}
