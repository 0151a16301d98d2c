package com.ibm.jsse2;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The handshake transcript: a digest of the handshake messages sent.
 */
final class HandshakeHash implements HandshakeWriter
{
    private final MessageDigest digest;

    HandshakeHash(String algorithm) throws NoSuchAlgorithmException
    {
        digest = MessageDigest.getInstance(algorithm);
    }

    @Override
    public void consume(byte[] buf, int offset, int len)
    {
        digest.update(buf, offset, len);
    }

    @Override
    public void finish()
    {
        digest.reset();
    }

    // the digest of the transcript; it starts again afterwards
    byte[] getDigest()
    {
        return digest.digest();
    }
}
