package com.ibm.jsse2;

import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.SecretKey;

/**
 * The MAC of the records: an HMAC over the sequence number, content type,
 * protocol version, content length and content.
 */
final class MacSpec
{
    static final MacSpec NULL_MAC = new MacSpec();

    private final Mac mac;
    private final ProtocolVersion version;
    private final SequenceCounter sequence = new SequenceCounter();

    private MacSpec()
    {
        mac = null;
        version = null;
    }

    MacSpec(String algorithm, SecretKey key, ProtocolVersion version)
            throws NoSuchAlgorithmException, InvalidKeyException
    {
        mac = Mac.getInstance(algorithm);
        mac.init(key);
        this.version = version;
    }

    int size()
    {
        return (mac == null) ? 0 : mac.getMacLength();
    }

    // over the remaining bytes of bb, leaving its position at its limit
    byte[] compute(byte type, ByteBuffer bb)
    {
        updateHeader(type, bb.remaining());
        mac.update(bb);
        return finish();
    }

    byte[] compute(byte type, byte[] buf, int offset, int len)
    {
        updateHeader(type, len);
        mac.update(buf, offset, len);
        return finish();
    }

    private void updateHeader(byte type, int len)
    {
        mac.update(sequence.getBytes());
        mac.update(new byte[] { type, version.major, version.minor, (byte)(len >> 8), (byte)len });
    }

    private byte[] finish()
    {
        sequence.increment();
        return mac.doFinal();
    }
}
