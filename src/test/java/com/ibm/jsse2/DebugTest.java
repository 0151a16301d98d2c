package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

// runs in a JVM of its own (surefire reuseForks=false): the switch is read as the classes load
class DebugTest {

    static {
        System.setProperty("javax.net.debug", "all");
    }

    @Test
    void recordClassesPrintWhatTheyDo() throws Exception {
        PrintStream stdout = System.out;
        ByteArrayOutputStream lines = new ByteArrayOutputStream();
        System.setOut(new PrintStream(lines, true));
        try {
            SSLOutputRecord r = new SSLOutputRecord((byte) 22);
            r.setVersion(ProtocolVersion.TLS10);
            r.setHandshaker(new HandshakeHash("SHA-256"));
            r.write(new byte[] {20, 0, 0, 0});
            r.encryptRecord(MacSpec.NULL_MAC);
            r.flushRecord(new ByteArrayOutputStream(), false, null);
        } finally {
            System.setOut(stdout);
        }
        // the labels are hidden strings, which are empty: the figures remain
        assertTrue(lines.toString().contains("TLSv1 handshake4"), lines.toString());
    }
}
