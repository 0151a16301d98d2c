package com.ibm.jsse2;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * The transport of a connection: records to the peer go to one stream,
 * the records that the input side passes on go to the other.
 */
class RecordTransport
{
    private final OutputStream out;
    private final OutputStream inbound;

    RecordTransport(OutputStream out, OutputStream inbound)
    {
        this.out = out;
        this.inbound = inbound;
    }

    void write(ByteBuffer bb) throws IOException
    {
        copy(bb, out);
    }

    void writeInbound(ByteBuffer bb) throws IOException
    {
        copy(bb, inbound);
    }

    private static void copy(ByteBuffer bb, OutputStream os) throws IOException
    {
        byte[] bytes = new byte[bb.remaining()];
        bb.get(bytes);
        os.write(bytes);
        os.flush();
    }
}
