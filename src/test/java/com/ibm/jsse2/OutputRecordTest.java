/*
 * Tests SSLOutputRecord and SSLEngineOutputRecord on deferred records, protection with a MAC and
 * CBC, the SSLv2 form of the first client hello, the handshake transcript, record splitting and
 * refused content types. writeAppData and connection are shared with InputRecordTest.
 */
package com.ibm.jsse2;

import static com.ibm.jsse2.RecordCipherTest.cbc;
import static com.ibm.jsse2.RecordCipherTest.mac;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class OutputRecordTest {

    static final byte[] TEXT = "some application data".getBytes(); // 21 bytes

    // writes TEXT as application data records into a buffer, as a caller does
    static ByteBuffer writeAppData(SSLConnection conn, ProtocolVersion v, MacSpec mac, RecordCipher cipher)
            throws Exception {
        SSLEngineOutputRecord app = new SSLEngineOutputRecord((byte) 23, conn);
        app.setVersion(v);
        RecordBuffer records = new RecordBuffer(ByteBuffer.wrap(TEXT), ByteBuffer.allocate(256));
        // A call may send only part of TEXT; resetPosition moves past the bytes that call reserved
        // before the next one.
        while (records.available() > 0) {
            app.writeAppData(records, mac, cipher);
            records.resetPosition();
        }
        return records.buffer.flip();
    }

    static SSLConnection connection(ByteArrayOutputStream wire, ByteArrayOutputStream inbound) {
        return new SSLConnection(new RecordTransport(wire, inbound));
    }

    @Test
    void flushRecordWritesAProtectedRecordAfterTheDeferredOne() throws Exception {
        ByteArrayOutputStream deferred = new ByteArrayOutputStream();
        SSLOutputRecord alert = new SSLOutputRecord((byte) 21);
        alert.setVersion(ProtocolVersion.TLS10);
        alert.write(new byte[] {1, 0});
        // With deferred set, the alert is held in the deferred stream instead of being written:
        // type 21, version 3.1, length 2, then its two bytes.
        alert.flushRecord(null, true, deferred);
        byte[] alertRecord = {21, 3, 1, 0, 2, 1, 0};
        assertArrayEquals(alertRecord, deferred.toByteArray());

        SSLOutputRecord r = new SSLOutputRecord((byte) 23);
        r.setVersion(ProtocolVersion.TLS10);
        r.write(TEXT);
        r.encryptRecord(mac(ProtocolVersion.TLS10));
        r.encrypt(cbc(ProtocolVersion.TLS10, true));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        r.flushRecord(out, false, deferred);

        byte[] bytes = out.toByteArray();
        // Flushing the data record writes the held alert first and empties the deferred stream.
        assertEquals(0, deferred.size());
        assertArrayEquals(alertRecord, Arrays.copyOf(bytes, 7));
        // 21 bytes of text and a 20-byte HMAC-SHA1 make 41, padded to 48, which is three AES
        // blocks.
        assertArrayEquals(new byte[] {23, 3, 1, 0, 48}, Arrays.copyOfRange(bytes, 7, 12)); // 21 + 20 padded
        byte[] body = Arrays.copyOfRange(bytes, 12, bytes.length);
        // Decrypting gives back 41, the text plus the MAC with the padding removed.
        assertEquals(41, cbc(ProtocolVersion.TLS10, false).decrypt(body, 0, body.length, (byte) 23));
        assertArrayEquals(TEXT, Arrays.copyOf(body, TEXT.length));
        // A fresh MacSpec at sequence 0, over type 23 and TEXT, reproduces the MAC in the record.
        assertArrayEquals(mac(ProtocolVersion.TLS10).compute((byte) 23, TEXT, 0, TEXT.length),
                Arrays.copyOfRange(body, TEXT.length, 41));
    }

    @Test
    void firstClientHelloGoesOutInSslv2Form() throws Exception {
        byte[] random = new byte[32];
        Arrays.fill(random, (byte) 7);
        ByteArrayOutputStream hello = new ByteArrayOutputStream();
        // A client hello handshake header: type 1, length 45, version 3.1. The 32 random bytes
        // follow, then an empty session id, 6 bytes of cipher suites and one compression method: 2
        // + 32 + 1 + 2 + 6 + 1 + 1 = 45.
        hello.write(new byte[] {1, 0, 0, 45, 3, 1});
        hello.write(random);
        hello.write(new byte[] {0, 0, 6, 0, 0x0A, 0, 0x2F, 0, 0x04, 1, 0});

        SSLOutputRecord r = new SSLOutputRecord((byte) 22);
        HandshakeHash transcript = new HandshakeHash("SHA-256");
        r.setHandshaker(transcript);
        r.setHelloVersion(ProtocolVersion.SSL20Hello);
        r.write(hello.toByteArray());
        r.encryptRecord(MacSpec.NULL_MAC);
        r.encrypt(RecordCipher.NULL_CIPHER);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        r.flushRecord(out, false, null);

        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        // In the SSLv2 form, 0x80 56 gives length 56. Then come type 1, version 3.1, and 15 bytes
        // of cipher specs, five of three bytes each, among them the three TLS suites with a
        // leading zero. An empty session id and a 32-byte challenge holding the random follow. 9 +
        // 15 + 32 = 56.
        expected.write(new byte[] {(byte) 0x80, 56, 1, 3, 1, 0, 15, 0, 0, 0, 32,
                0, 0, 0x0A, 7, 0, (byte) 0xC0, 0, 0, 0x2F, 0, 0, 0x04, 1, 0, (byte) 0x80});
        expected.write(random);
        byte[] v2 = out.toByteArray();
        assertArrayEquals(expected.toByteArray(), v2);
        // The transcript digests the SSLv2 message without its two-byte header.
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(Arrays.copyOfRange(v2, 2, v2.length)),
                transcript.getDigest());

        // read back, it reaches the transport as a handshake record
        ByteArrayOutputStream inbound = new ByteArrayOutputStream();
        SSLInputRecord reader = new SSLInputRecord(connection(null, inbound));
        ByteBuffer in = ByteBuffer.wrap(v2);
        // The whole array, 2 header bytes plus 56, is one record.
        assertEquals(v2.length, reader.getRecordLength(in));
        reader.decrypt(RecordCipher.NULL_CIPHER, reader.unwrap(in));
        assertTrue(reader.verifyMac(MacSpec.NULL_MAC, null));
        // Passed on as a TLS handshake record: version 3.1 from the message, length 56, then the
        // same 56 bytes, 61 in all.
        byte[] header = {22, 3, 1, 0, 56};
        assertArrayEquals(header, Arrays.copyOf(inbound.toByteArray(), 5));
        assertArrayEquals(Arrays.copyOfRange(v2, 2, v2.length), Arrays.copyOfRange(inbound.toByteArray(), 5, 61));
    }

    @Test
    void handshakeRecordReachesTheTransportAndTheHandshaker() throws Exception {
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        SSLEngineOutputRecord r = new SSLEngineOutputRecord((byte) 22, connection(wire, null));
        r.setVersion(ProtocolVersion.TLS10);
        HandshakeHash transcript = new HandshakeHash("SHA-256");
        r.setHandshaker(transcript);
        byte[] message = {20, 0, 0, 2, 9, 9};
        r.write(message);
        assertTrue(r.hasHandshakeType((byte) 20));
        r.writeHandshakeRecord(MacSpec.NULL_MAC, RecordCipher.NULL_CIPHER);

        // One TLS 1.0 handshake record goes to the wire, and the transcript digests exactly the
        // message.
        assertArrayEquals(new byte[] {22, 3, 1, 0, 6, 20, 0, 0, 2, 9, 9}, wire.toByteArray());
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(message), transcript.getDigest());
    }

    @Test
    void appDataIsSplitBelowTls11Only() throws Exception {
        SSLConnection conn = connection(null, null);
        // At TLS 1.0 the first record carries one byte of TEXT and the second carries the other
        // 20, so the second header starts at 5 + 32 = 37.
        ByteBuffer split = writeAppData(conn, ProtocolVersion.TLS10, mac(ProtocolVersion.TLS10),
                cbc(ProtocolVersion.TLS10, true));
        // 1 + 20 padded to 32, then 20 + 20 padded to 48
        assertEquals(5 + 32 + 5 + 48, split.remaining());
        assertArrayEquals(new byte[] {23, 3, 1, 0, 32}, Arrays.copyOf(split.array(), 5));
        assertArrayEquals(new byte[] {23, 3, 1, 0, 48}, Arrays.copyOfRange(split.array(), 37, 42));

        // At TLS 1.1 one record carries all 21 bytes behind an IV block, so its length is 16 + 48
        // = 64.
        ByteBuffer whole = writeAppData(conn, ProtocolVersion.TLS11, mac(ProtocolVersion.TLS11),
                cbc(ProtocolVersion.TLS11, true));
        // IV block, then 21 + 20 padded to 48
        assertEquals(5 + 16 + 48, whole.remaining());
        assertArrayEquals(new byte[] {23, 3, 2, 0, 64}, Arrays.copyOf(whole.array(), 5));
    }

    @Test
    void wrongContentTypesAreRefused() {
        SSLConnection conn = connection(null, null);
        // The constructor does not accept content type 24.
        assertThrows(RuntimeException.class, () -> new SSLEngineOutputRecord((byte) 24, conn));
        SSLEngineOutputRecord app = new SSLEngineOutputRecord((byte) 23, conn);
        // An application data record may not write a handshake record.
        assertThrows(RuntimeException.class,
                () -> app.writeHandshakeRecord(MacSpec.NULL_MAC, RecordCipher.NULL_CIPHER));
    }
}
