/*
 * Protects one handshake message and a line of text as TLS 1.0 records with AES-CBC and HMAC-SHA1,
 * then frames, decrypts and MAC-checks each record and prints it. The handshake record travels
 * through the connection's transport into wire, while the application data records land in the
 * RecordBuffer's own buffer. The two are joined into one input buffer before reading. Writing and
 * reading use separate MacSpec and RecordCipher objects because each MacSpec counts its own
 * sequence numbers, and the reader must start from zero as the writer did.
 */
package com.ibm.jsse2;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Writes a handshake record and some application data over one connection
 * (AES CBC and HmacSHA1 at TLS 1.0), then reads them back.
 */
public class RecordExample {

    public static void main(String[] args) throws Exception {
        SecretKeySpec key = new SecretKeySpec("0123456789abcdef".getBytes(), "AES");
        IvParameterSpec iv = new IvParameterSpec(new byte[16]);
        SecretKeySpec macKey = new SecretKeySpec(new byte[20], "HmacSHA1");
        ProtocolVersion v = ProtocolVersion.TLS10;

        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        ByteArrayOutputStream inbound = new ByteArrayOutputStream();
        SSLConnection conn = new SSLConnection(new RecordTransport(wire, inbound));

        MacSpec mac = new MacSpec("HmacSHA1", macKey, v);
        RecordCipher cipher = RecordCipher.create(v, CipherSuite.AES_CBC_BULK_CIPHER, key, iv, null, true);
        SSLEngineOutputRecord handshake = new SSLEngineOutputRecord((byte) 22, conn);
        handshake.setVersion(v);
        handshake.setHandshaker(new HandshakeHash("SHA-256"));
        handshake.write(new byte[] {20, 0, 0, 2, 9, 9});
        handshake.writeHandshakeRecord(mac, cipher);

        SSLEngineOutputRecord app = new SSLEngineOutputRecord((byte) 23, conn);
        app.setVersion(v);
        byte[] text = "Hello over the record layer".getBytes(StandardCharsets.US_ASCII);
        RecordBuffer records = new RecordBuffer(ByteBuffer.wrap(text), ByteBuffer.allocate(1024));
        // At TLS 1.0 with this CBC cipher the first call sends one byte, so the 27-byte text goes
        // out as 1 byte and then 26; resetPosition moves past what each call reserved, or the next
        // call would send those bytes again.
        while (records.available() > 0) {
            app.writeAppData(records, mac, cipher);
            records.resetPosition();
        }

        // flip turns the written records into readable bytes; wire comes first, so the handshake
        // record is read first.
        ByteBuffer in = ByteBuffer.allocate(2048).put(wire.toByteArray()).put(records.buffer.flip()).flip();
        SSLInputRecord reader = new SSLInputRecord(conn);
        MacSpec readMac = new MacSpec("HmacSHA1", macKey, v);
        RecordCipher readCipher = RecordCipher.create(v, CipherSuite.AES_CBC_BULK_CIPHER, key, iv, null, false);
        while (in.hasRemaining()) {
            // An absolute get peeks at the content type without moving the position that
            // getRecordLength and unwrap work from.
            byte type = in.get(in.position());
            int length = reader.getRecordLength(in);
            ByteBuffer plain = reader.decrypt(readCipher, reader.unwrap(in));
            boolean macOk = reader.verifyMac(readMac, plain);
            System.out.println(RecordLayer.typeName(type) + " record, " + length + " bytes, MAC "
                    + (macOk ? "ok" : "bad") + ": \"" + StandardCharsets.US_ASCII.decode(plain) + "\"");
        }
        System.out.println("handshake passed on in plaintext: " + inbound.size() + " bytes");
    }
}
