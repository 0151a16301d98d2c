/*
 * Tests SSLInputRecord on framing, on records written by the output side, and on refusing a
 * changed MAC, a replayed record and broken padding. The record builders, MACs and ciphers come
 * from OutputRecordTest and RecordCipherTest.
 */
package com.ibm.jsse2;

import static com.ibm.jsse2.OutputRecordTest.TEXT;
import static com.ibm.jsse2.OutputRecordTest.connection;
import static com.ibm.jsse2.OutputRecordTest.writeAppData;
import static com.ibm.jsse2.RecordCipherTest.cbc;
import static com.ibm.jsse2.RecordCipherTest.mac;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

import javax.crypto.BadPaddingException;
import javax.net.ssl.SSLException;

import org.junit.jupiter.api.Test;

class InputRecordTest {

    private static ByteBuffer bytes(int... values) {
        ByteBuffer bb = ByteBuffer.allocate(values.length);
        for (int v : values) {
            bb.put((byte) v);
        }
        return bb.flip();
    }

    @Test
    void getRecordLengthFramesTlsAndSslv2Records() throws Exception {
        SSLInputRecord tls = new SSLInputRecord(null);
        // Four bytes are short of the five-byte header, which -1 reports; with all five, 0x0105
        // content bytes plus the header make 266.
        assertEquals(-1, tls.getRecordLength(bytes(22, 3, 1, 1)));
        assertEquals(0x105 + 5, tls.getRecordLength(bytes(22, 3, 1, 1, 5)));
        // Major versions 2 and 4 are refused in TLS framing.
        assertThrows(SSLException.class, () -> tls.getRecordLength(bytes(22, 2, 0, 0, 5)));
        assertThrows(SSLException.class, () -> tls.getRecordLength(bytes(22, 4, 1, 0, 5)));

        // In the SSLv2 form, 0x81 0x2e carries length 0x12e, plus its two header bytes.
        assertEquals(0x12e + 2, new SSLInputRecord(null).getRecordLength(bytes(0x81, 0x2e, 1, 3, 1)));
        // A fresh reader refuses application data as its first record.
        assertThrows(SSLException.class, () -> new SSLInputRecord(null).getRecordLength(bytes(23, 3, 1, 0, 5)));
    }

    @Test
    void recordsWrittenAreReadBack() throws Exception {
        for (ProtocolVersion v : new ProtocolVersion[] {ProtocolVersion.TLS10, ProtocolVersion.TLS11}) {
            ByteArrayOutputStream wire = new ByteArrayOutputStream();
            ByteArrayOutputStream inbound = new ByteArrayOutputStream();
            SSLConnection conn = connection(wire, inbound);
            MacSpec writeMac = mac(v);
            RecordCipher writeCipher = cbc(v, true);
            SSLEngineOutputRecord handshake = new SSLEngineOutputRecord((byte) 22, conn);
            handshake.setVersion(v);
            handshake.setHandshaker(new HandshakeHash("SHA-256"));
            handshake.write(new byte[] {20, 0, 0, 2, 9, 9});
            handshake.writeHandshakeRecord(writeMac, writeCipher);
            ByteBuffer appData = writeAppData(conn, v, writeMac, writeCipher);

            ByteBuffer in = ByteBuffer.allocate(512).put(wire.toByteArray()).put(appData).flip();
            SSLInputRecord reader = new SSLInputRecord(conn);
            MacSpec readMac = mac(v);
            RecordCipher readCipher = cbc(v, false);
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            int records = 0;
            while (in.hasRemaining()) {
                // end is the position before framing plus the whole record length; after unwrap
                // and decrypt the position must sit exactly there.
                int end = in.position() + reader.getRecordLength(in);
                ByteBuffer plain = reader.decrypt(readCipher, reader.unwrap(in));
                assertEquals(end, in.position());
                assertTrue(reader.verifyMac(readMac, plain));
                text.write(plain.array(), plain.arrayOffset() + plain.position(), plain.remaining());
                records++;
            }
            // TLS 1.0 splits the 21 bytes of text into 1 and 20, so with the handshake three
            // records are read; TLS 1.1 sends the text whole.
            assertEquals(v == ProtocolVersion.TLS10 ? 3 : 2, records);
            assertArrayEquals(TEXT, text.toByteArray());
            // The verified handshake record reaches the inbound stream in plaintext behind a TLS
            // header.
            assertArrayEquals(new byte[] {22, 3, v.minor, 0, 6, 20, 0, 0, 2, 9, 9}, inbound.toByteArray());
        }
    }

    /**
     * Flips the lowest bit of the last byte in a copy; duplicate keeps the source's position
     * unchanged.
     */
    private static ByteBuffer changedLastByte(ByteBuffer record) {
        ByteBuffer copy = ByteBuffer.allocate(record.remaining()).put(record.duplicate()).flip();
        copy.put(copy.limit() - 1, (byte) (copy.get(copy.limit() - 1) ^ 1));
        return copy;
    }

    @Test
    void changedOrReplayedMacIsRefused() throws Exception {
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        ByteArrayOutputStream inbound = new ByteArrayOutputStream();
        SSLConnection conn = connection(wire, inbound);
        SSLEngineOutputRecord handshake = new SSLEngineOutputRecord((byte) 22, conn);
        handshake.setHandshaker(new HandshakeHash("SHA-256"));
        handshake.write(new byte[] {20, 0, 0, 0});
        // With the null cipher the MAC travels in the clear, so changedLastByte alters the MAC
        // itself.
        handshake.writeHandshakeRecord(mac(ProtocolVersion.MAX), RecordCipher.NULL_CIPHER);
        SSLInputRecord reader = new SSLInputRecord(conn);
        ByteBuffer changed = changedLastByte(ByteBuffer.wrap(wire.toByteArray()));
        reader.getRecordLength(changed);
        reader.decrypt(RecordCipher.NULL_CIPHER, reader.unwrap(changed));
        assertFalse(reader.verifyMac(mac(ProtocolVersion.MAX), null));
        assertEquals(0, inbound.size());

        ByteBuffer record = writeAppData(conn, ProtocolVersion.MAX, mac(ProtocolVersion.MAX), RecordCipher.NULL_CIPHER);
        ByteBuffer plain = reader.decrypt(RecordCipher.NULL_CIPHER, reader.unwrap(changedLastByte(record)));
        assertFalse(reader.verifyMac(mac(ProtocolVersion.MAX), plain));

        MacSpec readMac = mac(ProtocolVersion.MAX);
        // Copied before unwrap moves the record's position, so the same bytes can be read twice.
        ByteBuffer replay = record.duplicate();
        // readMac starts at sequence 0 and accepts the record; the same bytes at sequence 1 give a
        // different MAC input and are refused.
        assertTrue(reader.verifyMac(readMac, reader.decrypt(RecordCipher.NULL_CIPHER, reader.unwrap(record))));
        assertFalse(reader.verifyMac(readMac, reader.decrypt(RecordCipher.NULL_CIPHER, reader.unwrap(replay))));
    }

    @Test
    void brokenPaddingIsRefused() throws Exception {
        // The TLS 1.1 record holds 5 header bytes, a 16-byte IV block, then three cipher blocks
        // holding 21 bytes of text, 20 of MAC and 7 of padding. CBC XORs each cipher block into
        // the next plaintext block, so flipping byte 11 of the second cipher block, at 5 + 16 + 16
        // + 11, flips byte 11 of the last plaintext block.
        ByteBuffer encrypted = writeAppData(connection(null, null), ProtocolVersion.TLS11, mac(ProtocolVersion.TLS11),
                cbc(ProtocolVersion.TLS11, true));
        // the last plaintext block holds padding from index 9 on: change one of its bytes
        encrypted.put(5 + 32 + 11, (byte) (encrypted.get(5 + 32 + 11) ^ 1));
        SSLInputRecord reader = new SSLInputRecord(null);
        // Without this, the fresh reader would refuse application data, as tested above.
        reader.started = true; // past the handshake
        ByteBuffer content = reader.unwrap(encrypted);
        assertThrows(BadPaddingException.class, () -> reader.decrypt(cbc(ProtocolVersion.TLS11, false), content));
    }
}
