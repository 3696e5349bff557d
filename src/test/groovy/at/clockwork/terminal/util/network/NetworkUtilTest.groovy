/*
 * Checks that a failed multicast listen returns null and releases its port.
 */
package at.clockwork.terminal.util.network

import org.junit.Test

class NetworkUtilTest {

    @Test
    void multicastListenOnANonGroupAddressReturnsNullAndFreesThePort() {
        // Binding to port 0 finds a free port.
        DatagramSocket probe = new DatagramSocket(0)
        int port = probe.localPort
        probe.close()

        assert NetworkUtil.listenUDPMulticast(InetAddress.getByName('127.0.0.1'), port, 10) == null

        // Binding again succeeds only if the port was released.
        new DatagramSocket(port).close()
    }
}
