package com.ibm.jsse2;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * Output record that writes to the connection's transport.
 *
 */
final class SSLEngineOutputRecord extends SSLOutputRecord {

    // transport the records are written to
    private RecordTransport transport;

    // flag set when need to flush
    private boolean pendingFlush = false;

    private SSLConnection connection;

    private static final String[] strings;

    static {
        String[] decoded = new String[6];
        decoded[0] = decode("");
        decoded[1] = decode("");
        decoded[2] = decode("");
        decoded[3] = decode("");
        decoded[4] = decode("");
        decoded[5] = decode("");
        strings = decoded;
    }

    // construct Record
    SSLEngineOutputRecord(byte type, SSLConnection sslConnection) {
        super(type, maxRecordSize(type));
        transport = sslConnection.transport;
        connection = sslConnection;
    }

    private static int maxRecordSize(byte type) {
        switch (type) {
        case 23:
            return 0; // data goes directly to the transport buffer

        case 22:
            return 16921;

        case 20:

        case 21:
            return 539;

        default:
            throw new RuntimeException(strings[0] + type);
        }
    }

    void setPendingFlush()
    {
        pendingFlush = true;
    }

    // clears the pending flag
    @Override
    public void flush() throws IOException
    {
        pendingFlush = false;
    }

    boolean isPendingFlush()
    {
        return pendingFlush;
    }

    // append a mac to the buffer
    private void appendMac(MacSpec macAlg, ByteBuffer bb) throws IOException
    {
        if (macAlg.size() != 0) {
            byte[] mac = macAlg.compute(getContentType(), bb);
            bb.limit(bb.limit() + mac.length);
            bb.put(mac);
        } else {
            // no mac so skip to the end
            bb.position(bb.limit());
        }
    }

    // encrypt the payload in the buffer
    void encryptPayload(RecordCipher encAlg, ByteBuffer bb)
    {
        encAlg.encrypt(bb, contentType);
    }

    @Override
    void writeRecord(OutputStream out, byte[] b, int offset, int len,
                     int dumpOffset) throws IOException {
        ByteBuffer src = ByteBuffer.allocate(len).put( b, 0, len ).flip();

        transport.write( src );
    }
    
    /**
     * Computes the MAC and encrypts
     */
    void writeHandshakeRecord(MacSpec macAlg, RecordCipher encAlg)
            throws IOException
    {
        switch (getContentType()) {
        case 20:
        case 21:
        case 22:
            if (!isEmpty()) {
                // finalize the record
                encryptRecord(macAlg);

                // encrypt record in place
                encrypt(encAlg);

                // write the encrypted record to the transport
                flushRecord(null, false, null);
            }
            break;

        default:
            throw new RuntimeException(strings[1]);
        }
    }

    void writeAppData(RecordBuffer recordBuffer, MacSpec macAlg,
                      RecordCipher encAlg )
            throws IOException {
        assert( getContentType() == 23 );

        int apLen = recordBuffer.available();
        if (apLen == 0) {
            return;
        }

        // split off a one byte first fragment when the connection asks for it
        if (connection.needsSplit(encAlg, version)) {
            writeFragment(recordBuffer, macAlg, encAlg, 1);
            recordBuffer.resetPosition();
            apLen = Math.min(recordBuffer.available(), 15846);
        } else {
            apLen = Math.min(recordBuffer.available(), 16384);
        }

        if ( apLen > 0 ) {
            writeFragment( recordBuffer, macAlg, encAlg, apLen );
        }
    }

    /**
     * Write a single record of the specified size directly to the transport.
     */
    void writeFragment(RecordBuffer recordBuffer, MacSpec macAlg, RecordCipher encAlg, int apLen) throws IOException {
        ByteBuffer dst = recordBuffer.buffer;
        int initPos = dst.position();
        int initLim = dst.limit();

        // reserve space in the output buffer after the record header
        int contentPos = initPos + 5;
        dst.position(contentPos);
        recordBuffer.reserve(apLen);

        dst.limit(dst.position());
        dst.position(contentPos);
        appendMac( macAlg, dst );
        dst.limit(dst.position());
        dst.position(contentPos);

        encryptPayload( encAlg, dst );

        if (debug != null
            && (Debug.isOn(strings[5]) || Debug.isOn(strings[2]))) {
            if (debug != null && Debug.isOn(strings[5])
                || getContentType() == 20) {
                System.out.println( Thread.currentThread().getName()
                    + strings[4] + version + " "
                    + RecordLayer.typeName( getContentType() )
                    + strings[3] + apLen );
            }
        }

        // figure out where in the buffer the record
        // payload begins and ends
        int contentLen = dst.limit() - contentPos;

        // write the header in place
        dst.put(initPos, getContentType());
        dst.put(initPos + 1, version.major);
        dst.put(initPos + 2, version.minor);

        dst.put(initPos + 3, (byte)(contentLen >> 8));
        dst.put(initPos + 4, (byte)contentLen);

        dst.limit( initLim );
    }

    private static String decode(String string) {
        char[] chars = string.toCharArray();
        int i = 0;
        while (i < chars.length) {
            if (i % 5 == 0)
                chars[i] ^= 9;
            else if (i % 5 == 1)
                chars[i] ^= 66;
            else if (i % 5 == 2)
                chars[i] ^= 92;
            else if (i % 5 == 3)
                chars[i] ^= 91;
            else
                chars[i] ^= 49;
            i++;
        }
        return new String(chars).intern();
    }
}
