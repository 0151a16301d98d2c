/*
 * Keeps the last record read in its fields. processRecord frames and copies the record,
 * applyCipher decrypts it in place, and checkMac verifies and strips the MAC before writing the
 * record on. The later steps use the content, length and stream that processRecord stored, so they
 * must follow it.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.BadPaddingException;

/**
 * Holds the record read last, removes its protection and passes it on.
 */
class RecordLayer
{
    static final Debug debug = Debug.getInstance("record");

    // set once the first record is framed
    boolean started;

    private byte contentType;
    private byte major;
    private byte minor;
    private byte[] content;
    private int length;
    private OutputStream out;

    static String typeName(byte type)
    {
        switch (type) {
        case 20:
            return "change_cipher_spec";
        case 21:
            return "alert";
        case 22:
            return "handshake";
        case 23:
            return "application_data";
        default:
            return "content type " + type;
        }
    }

    byte getContentType()
    {
        return contentType;
    }

    // reads one whole record: a TLS record, or one in the SSLv2 form, held as handshake content
    void processRecord(InputRecord r, OutputStream out) throws IOException
    {
        ByteBuffer in = r.in;
        int first = in.get() & 0xff;
        // A set high bit marks the SSLv2 form: a two-byte header whose other 15 bits give the
        // length, so 0x81 0x2e means 0x12e bytes.
        if ((first & 0x80) != 0) {
            length = ((first & 0x7f) << 8) | (in.get() & 0xff);
            contentType = 22;
            // The version is read ahead without moving the position, past the message type, so
            // those bytes stay in the content.
            major = in.get(in.position() + 1);
            minor = in.get(in.position() + 2);
        } else {
            contentType = (byte)first;
            major = in.get();
            minor = in.get();
            length = ((in.get() & 0xff) << 8) | (in.get() & 0xff);
        }
        content = new byte[length];
        in.get(content);
        this.out = out;
    }

    // decrypts the held content in place
    void applyCipher(RecordCipher cipher) throws BadPaddingException
    {
        length = cipher.decrypt(content, 0, length, contentType);
    }

    // checks and strips the MAC, then passes the record on
    boolean checkMac(MacSpec mac)
    {
        // For example, 41 decrypted bytes with a 20-byte MAC leave 21 bytes of content; a record
        // shorter than the MAC is refused without being passed on.
        int len = length - mac.size();
        if (len < 0) {
            return false;
        }
        if (mac.size() != 0) {
            byte[] computed = mac.compute(contentType, content, 0, len);
            // MessageDigest.isEqual takes time independent of where the bytes differ.
            if (!MessageDigest.isEqual(computed,
                    Arrays.copyOfRange(content, len, length))) {
                return false;
            }
        }
        // A fresh five-byte TLS header carries the stripped length, so an SSLv2-form record is
        // passed on as an ordinary handshake record.
        byte[] plain = new byte[5 + len];
        plain[0] = contentType;
        plain[1] = major;
        plain[2] = minor;
        plain[3] = (byte)(len >> 8);
        plain[4] = (byte)len;
        System.arraycopy(content, 0, plain, 5, len);
        try {
            writeRecord(out, plain, 0, plain.length);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return true;
    }

    void writeRecord(OutputStream out, byte[] buf, int offset, int len) throws IOException
    {
        out.write(buf, offset, len);
    }
}
