/*
 * Stand-in for the maker's hex dump encoder, which no registry serves:
 * writes a hex dump (offset, hex bytes, printable characters) of the data.
 */
package com.ibm.misc;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

public class HexDumpEncoder {

    private static final int LINE = 16;

    public void encodeBuffer(byte[] buf, OutputStream out) throws IOException {
        StringBuilder sb = new StringBuilder();
        HexFormat hex = HexFormat.of().withUpperCase();
        for (int offset = 0; offset < buf.length; offset += LINE) {
            int end = Math.min(offset + LINE, buf.length);
            sb.append(hex.toHexDigits((short) offset)).append(": ");
            StringBuilder text = new StringBuilder();
            for (int i = offset; i < offset + LINE; i++) {
                if (i < end) {
                    sb.append(hex.toHexDigits(buf[i])).append(' ');
                    text.append(buf[i] >= 0x20 && buf[i] < 0x7f ? (char) buf[i] : '.');
                } else {
                    sb.append("   ");
                }
            }
            sb.append(' ').append(text).append(System.lineSeparator());
        }
        out.write(sb.toString().getBytes(StandardCharsets.US_ASCII));
    }

    // the remaining bytes of the buffer, which are consumed
    public void encodeBuffer(ByteBuffer bb, OutputStream out) throws IOException {
        byte[] buf = new byte[bb.remaining()];
        bb.get(buf);
        encodeBuffer(buf, out);
    }

    public void encodeBuffer(InputStream in, OutputStream out) throws IOException {
        encodeBuffer(in.readAllBytes(), out);
    }
}
