package com.ibm.jsse2;

import com.ibm.misc.HexDumpEncoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

import javax.net.ssl.SSLException;

class SSLOutputRecord extends ByteArrayOutputStream implements RecordWriter {

    // protocol version written into the record headers
    ProtocolVersion version = ProtocolVersion.DEFAULT;

    private ProtocolVersion helloVersion = ProtocolVersion.DEFAULT_HELLO;

    private int sentOffset;
    protected byte contentType;
    private HandshakeWriter handshaker;
    private boolean firstRecord = true;
    static final Debug debug;

    SSLOutputRecord(byte initialContentType, int lenBuf) {
        super(lenBuf);

        count = 5; // room for the header
        contentType = initialContentType;
        sentOffset = count;
    }

    SSLOutputRecord(byte initialContentType) {
        this(initialContentType, maxBufferSize(initialContentType));
    }

    private static int maxBufferSize(byte ct) {
        if (ct != 20 && ct != 21) {
            return 16921;
        }
        return 539;
    }

    synchronized void setVersion(ProtocolVersion protocolVersion) {
        version = protocolVersion;
    }
    synchronized void setHelloVersion(ProtocolVersion helloVersion) {
        this.helloVersion = helloVersion;
    }

    /**
     * Resets the buffer to an empty record.  This object can then be reused
     * with the same internal buffer.
     */
    @Override
    public synchronized void reset() {
        super.reset();
        count = 5;
        sentOffset = count;
    }

    /**
     * Specifies the handshaker to be forwarded pending handshake data.
     */
    void setHandshaker(HandshakeWriter handshaker) {
        assert (contentType == 22);
        this.handshaker = handshaker;
    }

    /**
     * Sends pending handshake messages to the handshaker.
     */
    void flushPending() {
        int len = count - sentOffset;
        if (len > 0) {
            sendBytes(buf, sentOffset, len);
            sentOffset = count;
        }
    }

    /**
     * Sends chunk of data to the handshaker.
     */
    private void sendBytes(byte[] out, int offset, int len) {
        if (debug != null && Debug.isOn(strings[7])) {
            try {
                HexDumpEncoder encoder = new HexDumpEncoder();
                System.out.println(strings[6] + len);
                ByteArrayOutputStream ba = new ByteArrayOutputStream();
                encoder.encodeBuffer(new ByteArrayInputStream(out, sentOffset, len), ba);
                System.out.println(ba.toString(strings[8]));
            } catch (IOException e) { }
        }

        handshaker.consume(out, sentOffset, len);
        sentOffset = count;
    }

    boolean isEmpty() {
        return count == 5;
    }

    boolean hasHandshakeType(byte t) {
        return (count > 5 &&
                contentType == 22 &&
                buf[5] == t);
    }

    /**
     * Computes the MAC and appends it to the end of the buffer.
     */
    void encryptRecord(MacSpec mac) throws IOException {

        // send data incrementally for handshake messages.
        if (contentType == 22) {
            flushPending();
        }

        if (mac.size() != 0) {
            write(mac.compute(contentType, buf, 5, count - 5));
        }
    }

    /**
     * Encrypts the record contents, excluding the header.
     */
    void encrypt(RecordCipher cipher) {
        int pos = 5;
        int len = count - 5;

        pos += cipher.encrypt(buf, pos, len, contentType);
        count = pos;
    }

    /**
     * Returns the number of additional byte that may be writen before
     * the content of the record (i.e. not including the header) reaches
     * its maximum length.
     */
    final int availableSpace() {
        return 16384 - (count - 5);
    }

    /**
     * Ensures the internal buffer can hold the given amount of data.
     */
    private void ensureCapacity( int required ) {
        if (required > buf.length) {
            buf = Arrays.copyOf(buf, required);
        }
    }

    /**
     * Gets the content type of this record.
     */
    final byte getContentType() {
        return contentType;
    }

    /**
     * Writes any accumulated records to the output stream and resets the
     * internal buffer.
     */
    void flushRecord(OutputStream out, boolean deferred,
                     ByteArrayOutputStream deferredOut) throws IOException {

        if (count == 5) {
            return; // nothing to write
        }

        int len = count - 5;
        if (len < 0) {
            throw new SSLException(strings[3] + len);
        }

        if (debug != null && (Debug.isOn(strings[5]) || Debug.isOn(strings[0]))) {
            if (debug != null && Debug.isOn(strings[5]) || getContentType() == 20) {
                System.out.println(Thread.currentThread().getName() +
                    strings[2] +
                    version + " " +
                    RecordLayer.typeName(getContentType())+ strings[1] + len);
            }
        }

        if (firstRecord && isClientHello()) {
            // we may need to generate an SSLv2 client hello
            // from the client hello
            byte[] tempBuf = new byte[len - 4];
            System.arraycopy(buf, 9, tempBuf, 0, tempBuf.length);
            buildClientHello(tempBuf);
            handshaker.finish();
            sentOffset = 2;
            flushPending();
            // print the message
            if (debug != null && Debug.isOn(strings[5])) {
                System.out.println(Thread.currentThread().getName() +
                                   strings[4] +
                                   strings[1] + (count - 2));
            }

        } else {
            // fill in the header info
            buf[0] = contentType;
            buf[1] = version.major;
            buf[2] = version.minor;
            buf[3] = (byte)(len >> 8);
            buf[4] = (byte)(len);
        }

        firstRecord = false;
        int dumpOffset = 0; // bytes that should not be dumped as part of the record

        if (deferred) {
            writeRecord(deferredOut, buf, 0, count, dumpOffset);
        } else {
            if (deferredOut != null && deferredOut.size() > 0) {
                // prepend any deferred data.
                int deferredLen = deferredOut.size();

                ensureCapacity( count + deferredLen );

                System.arraycopy( buf, 0, buf, deferredLen, count );
                System.arraycopy( deferredOut.toByteArray(),
                                  0, buf, 0, deferredLen );
                count += deferredLen;
                dumpOffset += deferredLen;
                deferredOut.reset();
            }

            writeRecord(out, buf, 0, count, dumpOffset);
        }

        reset();
    }

    /**
     * Writes this record to the output stream and flushes it.
     * The first dumpOffset bytes are left out of the debug dump.
     */
    void writeRecord(OutputStream out, byte[] b, int offset, int len, int dumpOffset)
            throws IOException
    {
        out.write( b, offset, len );
        out.flush();
        if (debug != null && Debug.isOn(strings[10])) {
            try {
                HexDumpEncoder encoder = new HexDumpEncoder();
                ByteBuffer bb = ByteBuffer.wrap(b, offset + dumpOffset, len - dumpOffset);
                System.out.println(strings[9] + bb.remaining());
                ByteArrayOutputStream ba = new ByteArrayOutputStream();
                encoder.encodeBuffer(bb, ba);
                System.out.println(ba.toString(strings[8]));
            } catch (IOException e) { }
        }
    }

    /**
     * Does this first record look like a client hello that has to be sent
     * in SSLv2 form?
     */
    private boolean isClientHello() {
        return firstRecord
            && helloVersion == ProtocolVersion.SSL20Hello
            && contentType == 22
            && buf[5] == 1
            && buf[43] == 0;
    }

    /**
     * Build SSLv2 client "hello" message.
     * Extracts data and formats it as the data within an SSLv2 "CLIENT-HELLO"
     * message.
     */
    private void buildClientHello(byte[] tempBuf)
            throws SSLException
    {
        int tempPos = 34; // skip version and client random bytes
        // skip session id
        tempPos += 1 + tempBuf[tempPos];

        int numSuites = (0xff & tempBuf[tempPos++]) << 8;
        numSuites += 0xff & tempBuf[tempPos++];
        numSuites /= 2;

        int outLen = 0; // the cumulative length of what we appended
        count = 11; // 2 bytes for the length
        // 3 bytes to be filled in later
        // 6 for the struct (tag, major, minor, cipherslen, sessionidlen,
        //   challengelen)
        for (int i = 0; i < numSuites; ++i) {
            outLen += appendCipherSuite(tempBuf[tempPos++], tempBuf[tempPos++]);
        }

        buf[2] = 1;
        buf[3] = tempBuf[0]; // major
        buf[4] = tempBuf[1]; // minor
        buf[5] = (byte)(outLen >>> 8);
        buf[6] = (byte)outLen;
        buf[7] = 0;
        buf[8] = 0x00;
        buf[9] = 0x00;
        buf[10] = 0x20;

        // copy nonce
        System.arraycopy(tempBuf, 2, buf, count, 32);
        count += 32;
        count -= 2; // the length leaves out its own two bytes
        buf[0] = (byte)(count >>> 8);
        buf[0] |= 0x0080;
        buf[1] = (byte)count;
        count += 2;
    }

    // first byte of the extra spec, by the suite's second byte
    private static int[] codeMap;

    // third byte of the extra spec, by the suite's second byte
    private static int[] valueMap;

    /**
     * Appends a suite as a three byte SSLv2 cipher spec, followed by a
     * second spec from the maps where one is given.
     * Returns the number of bytes appended.
     */
    private int appendCipherSuite(byte byte1, byte byte2) {
        buf[count++] = 0x00; // byte1 : always zero
        buf[count++] = byte1;
        buf[count++] = byte2;
        int cipher = byte2 & 0xff;
        if (cipher > 10 || codeMap[byte2] == -1) {
            return 3;
        }
        buf[count++] = (byte)codeMap[byte2];
        buf[count++] = 0x00;
        buf[count++] = (byte)valueMap[byte2];

        return 6;
    }

    private static final String[] strings;

    static {
        String[] decoded = new String[11];
        decoded[0] = decode(unmask(""));
        decoded[1] = decode(unmask(""));
        decoded[2] = decode(unmask(""));
        decoded[3] = decode(unmask(""));
        decoded[4] = decode(unmask(""));
        decoded[5] = decode(unmask(""));
        decoded[6] = decode(unmask(""));
        decoded[7] = decode(unmask(""));
        decoded[8] = decode(unmask(""));
        decoded[9] = decode(unmask(""));
        decoded[10] = decode(unmask(""));
        strings = decoded;
        debug = Debug.getInstance(decode(unmask("")));
        codeMap = new int[] {-1, -1, -1, 0x02, 0x01, -1, 0x04, 0x05, -1, 0x06, 0x07};
        valueMap = new int[] {-1, -1, -1, 0x80, 0x80, -1, 0x80, 0x80, -1, 0x40, 0xC0};
    }

    private static char[] unmask(String string) {
        char[] chars = string.toCharArray();
        if (chars.length < 2) {
            if (chars.length == 0) {
                return chars;
            }
            chars[0] ^= 0x6d;
        }
        return chars;
    }

    private static String decode(char[] chars) {
        int i = 0;
        while (i < chars.length) {
            if (i % 5 == 0)
                chars[i] ^= 104;
            else if (i % 5 == 1)
                chars[i] ^= 124;
            else if (i % 5 == 2)
                chars[i] ^= 53;
            else if (i % 5 == 3)
                chars[i] ^= 121;
            else
                chars[i] ^= 109;
            i++;
        }
        return new String(chars).intern();
    }
}
