/*
 * Protocol versions held as the two header bytes, with named constants for the known ones and a
 * lookup from raw bytes.
 */
package com.ibm.jsse2;

/**
 * A protocol version as it appears in the record headers.
 */
final class ProtocolVersion
{
    static final ProtocolVersion SSL20Hello = new ProtocolVersion(0x0002, "SSLv2Hello");
    static final ProtocolVersion MIN = new ProtocolVersion(0x0300, "SSLv3");
    static final ProtocolVersion TLS10 = new ProtocolVersion(0x0301, "TLSv1");
    static final ProtocolVersion TLS11 = new ProtocolVersion(0x0302, "TLSv1.1");
    static final ProtocolVersion MAX = new ProtocolVersion(0x0303, "TLSv1.2");
    static final ProtocolVersion DEFAULT = MAX;
    static final ProtocolVersion DEFAULT_HELLO = TLS10;

    final byte major;
    final byte minor;
    final int version;
    final int value;
    private final String name;

    private ProtocolVersion(int value, String name)
    {
        // 0x0301 splits into major 3 and minor 1, the bytes written into record headers.
        this.major = (byte)(value >>> 8);
        this.minor = (byte)value;
        this.version = value;
        this.value = value;
        this.name = name;
    }

    static ProtocolVersion valueOf(byte major, byte minor)
    {
        // Masking undoes sign extension: bytes 3 and 1 give 0x0301 and so the TLS10 constant
        // itself, which callers can compare with ==.
        int v = ((major & 0xff) << 8) | (minor & 0xff);
        for (ProtocolVersion known : new ProtocolVersion[] { SSL20Hello, MIN, TLS10, TLS11, MAX }) {
            if (known.value == v) {
                return known;
            }
        }
        // An unknown pair gets a new object on each call, named for example Unknown-4.1.
        return new ProtocolVersion(v, "Unknown-" + (major & 0xff) + "." + (minor & 0xff));
    }

    @Override
    public String toString()
    {
        return name;
    }
}
