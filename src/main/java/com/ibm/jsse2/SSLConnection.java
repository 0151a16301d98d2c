package com.ibm.jsse2;

/**
 * A connection, as the records see it.
 */
class SSLConnection
{
    final RecordTransport transport;

    SSLConnection(RecordTransport transport)
    {
        this.transport = transport;
    }

    // below TLS 1.1 a CBC cipher without a prefixed IV needs a one byte first record
    boolean needsSplit(RecordCipher cipher, ProtocolVersion version)
    {
        return version.value < ProtocolVersion.TLS11.value
            && cipher != RecordCipher.NULL_CIPHER
            && !cipher.getIvPrefixed();
    }
}
