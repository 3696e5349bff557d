/*
 * Checks that a frame with a valid checksum is still rejected when it holds a non-packet class.
 */
package at.clockwork.terminal.util.network.packet

import org.junit.Test

class ANetworkPacketTest {

    @Test
    void aFrameHoldingAnotherClassIsNotRead() {
        ByteArrayOutputStream bo = new ByteArrayOutputStream()
        new ObjectOutputStream(bo).writeObject(new File('hosts'))
        byte[] data = bo.toByteArray()
        ByteArrayOutputStream frame = new ByteArrayOutputStream()
        // The frame is a leading 1, the two-byte big-endian data length, the data, then its
        // checksum.
        frame.write([1, data.length >> 8, data.length & 0xff] as byte[])
        frame.write(data)
        frame.write(ANetworkPacket.getChecksum(data))

        assert ANetworkPacket.getInstance(frame.toByteArray()) == null
    }
}
