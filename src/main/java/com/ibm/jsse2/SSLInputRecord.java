package com.ibm.jsse2;

import com.ibm.misc.HexDumpEncoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import javax.crypto.BadPaddingException;
import javax.net.ssl.SSLException;

/**
 * Used to read and process input records.
 */
final class SSLInputRecord extends RecordLayer {

    private SSLConnection connection;

    private static ByteBuffer emptyBuffer;

    private boolean handshaking; // set while the records read are not application data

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
        emptyBuffer = ByteBuffer.allocate(0);
    }

    SSLInputRecord(SSLConnection connection) {
        this.connection = connection;
    }

    // records other than application data keep the content type of the record layer
    @Override
    byte getContentType() {
        if (handshaking) {
            return super.getContentType();
        } else {
            return 23; // application data
        }
    }

    /**
     * Returns the length of the next record in the given buffer, or -1
     * if insufficient data is available to determine the record length.
     * The length includes the header.
     * @throws SSLException if record header information is corrupt
     */
    int getRecordLength(ByteBuffer in) throws SSLException {
        if (in.remaining() < 5) {
            return -1;
        }
        int pos = in.position();

        byte initial = in.get(pos);
        boolean ssl3record = (initial == 22 || initial == 21); // handshake or alert

        if (ssl3record || started) {  // ssl3 or current ssl record
            ProtocolVersion v = ProtocolVersion.valueOf(in.get(pos + 1), in.get(pos +  2));
            if (v.value < ProtocolVersion.MIN.value || v.major > ProtocolVersion.MAX.major ) {
                throw new SSLException(strings[3] + v);
            }
            started = true;

            int rec_len = (in.get(pos + 3) & 0xff) << 8;
            rec_len += in.get(pos + 4) & 0xff;
            rec_len += 5;
            return rec_len;

        } else {
            // may be an SSLv2 header

            boolean v2Record = (initial & 0x80) != 0;
            if (!v2Record ||
                (in.get(pos + 2) != 1 && in.get(pos + 2) != 4)) {
                throw new SSLException(strings[4]);
            }

            int rec_len;
            rec_len = (initial & (v2Record ? 0x7f : 0x3f)) << 8;
            rec_len += in.get(pos + 1) & 0xff;

            ProtocolVersion v = ProtocolVersion.valueOf(in.get(pos + 3),
                                                        in.get(pos + 4));
            // SSLv2 hello messages are accepted outside the supported range
            if ((v.value < ProtocolVersion.MIN.value || v.major > ProtocolVersion.MAX.major)
                && v.value != ProtocolVersion.SSL20Hello.value) {
                throw new SSLException(strings[3] + v);
            }
            return rec_len + (v2Record ? 2 : 3);
        }
    }

    /**
     * Verifies if the MAC portion of this record is correct.
     */
    boolean verifyMac(MacSpec mac, ByteBuffer rbuf) {
        if (handshaking) {
            return checkMac(mac);
        }

        int len = mac.size();
        if (len == 0) {
            return true;
        }
        int position = rbuf.limit() - len;
        rbuf.limit(position);
        byte[] computed = mac.compute(getContentType(), rbuf);
        if (len != computed.length) {
            throw new RuntimeException(strings[5]);
        }
        rbuf.position(position);
        rbuf.limit(position + len);
        try {
            int diff = 0;
            for (int i = 0; i < len; i++) {
                diff |= rbuf.get() ^ computed[i];
            }
            return diff == 0;
        } finally {
            rbuf.rewind();
            rbuf.limit(position);
        }
    }

    /**
     * Decrypts the content in the buffer using the given cipher spec.
     * An empty buffer is returned if the record is not application data
     * and the cipher has been applied by the record layer instead.
     */
    ByteBuffer decrypt(RecordCipher cipher, ByteBuffer buf)
                        throws BadPaddingException {
        if (handshaking) {
            applyCipher(cipher);
            return emptyBuffer;
        } else {
            cipher.decrypt(buf, getContentType());
            buf.rewind();
            return buf.slice();
        }
    }

    /**
     * Passes records produced while reading on to the transport.
     */
    @Override
    void writeRecord( OutputStream out, byte[] buffer,
                                int offset, int length )
            throws IOException {
        ByteBuffer src =
                ByteBuffer.allocate(length).put(buffer, 0, length).flip();
        connection.transport.writeInbound(src);
    }

    /**
     * Removes the record header of the next record in the input buffer,
     * and returns a buffer that contains content of the record.
     * <p>
     * Records other than application data are processed by the
     * record layer during this call and an empty buffer is returned.
     * @throws SSLException
     * @throws IOException
     */
    ByteBuffer unwrap(ByteBuffer in) throws IOException {
        if (!started || in.get(in.position()) != 23) {
            handshaking = true;
            InputRecord r = new InputRecord(in);
            processRecord(r, null);
            return emptyBuffer;
        }

        handshaking = false;
        int pos = in.position();
        int lim = in.limit();
        ProtocolVersion v = ProtocolVersion.valueOf(
                in.get(pos + 1), in.get(pos + 2));
        if (v.value < ProtocolVersion.MIN.value ||
            v.major > ProtocolVersion.MAX.major ) {
            throw new SSLException(strings[3] + v);
        }
        int rec_len = getRecordLength(in);
        assert (rec_len > 0); // should have received the whole record

        if (debug != null && Debug.isOn(strings[2])) {
            try {
                HexDumpEncoder encoder = new HexDumpEncoder();
                in.limit(pos + rec_len);
                ByteBuffer bb = in.duplicate();
                System.out.println(strings[1] + rec_len);
                ByteArrayOutputStream ba = new ByteArrayOutputStream();
                encoder.encodeBuffer(bb, ba);
                System.out.println(ba.toString(strings[0]));
            } catch (IOException e) { }
        }

        in.position(pos + 5); // skip the header
        in.limit(pos + rec_len);
        ByteBuffer slice = in.slice();
        in.position(in.limit());
        in.limit(lim);

        return slice;
    }

    private static String decode(String string) {
        char[] chars = string.toCharArray();
        int i = 0;
        while (i < chars.length) {
            if (i % 5 == 0)
                chars[i] ^= 2;
            else if (i % 5 == 1)
                chars[i] ^= 84;
            else if (i % 5 == 2)
                chars[i] ^= 10;
            else if (i % 5 == 3)
                chars[i] ^= 6;
            else
                chars[i] ^= 31;
            i++;
        }
        return new String(chars).intern();
    }

}
