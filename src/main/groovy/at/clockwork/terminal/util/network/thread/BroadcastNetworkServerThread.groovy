/*
 * Builds the server's current request into a BroadcastPacket for each local IP address and
 * broadcasts it on the request port. The inherited loop repeats this every INTERVAL milliseconds.
 * Each packet names the response port to which clients send their replies.
 */
package at.clockwork.terminal.util.network.thread

import at.clockwork.terminal.util.network.ANetworkServer
import at.clockwork.terminal.util.network.NetworkUtil
import at.clockwork.terminal.util.network.message.AMessage
import at.clockwork.terminal.util.network.packet.BroadcastPacket

class BroadcastNetworkServerThread extends ANetworkServerThread {

    /**
     * constructor for endless running of sending broadcast-packets of e.g. 'server wants to speak'-message
     */
    BroadcastNetworkServerThread(ANetworkServer networkServer) {
        println "${new Date().format('yyyy-MM-dd HH:mm:ss.SSS')}: BroadcastNetworkServerThread(networkServer=$networkServer)"
        this.networkServer = networkServer
    }

    /**
     * sends the message to network
     * @return success
     */
    @Override
    boolean send() {
        int counter = 0
        NetworkUtil.IPAddresses.each { ipAddress ->
            // compose request message BroadcastPacket
            BroadcastPacket packet = new BroadcastPacket()
            packet.setSenderInetAddress(ipAddress)
            packet.setSenderPort(networkServer.broadcastRequestPort)
            // The request is read for every address on every send, so a changed request goes out
            // on the next round.
            AMessage request = networkServer.request
            packet.setMessage(request)
            // BroadcastNetworkClientThread reads this field as the port to send its response to.
            packet.setReceivingUDPPort(networkServer.broadcastResponsePort)

            byte[] buf = packet.getBytes()

            // send the packet
            NetworkUtil.sendUDPBroadcast(ipAddress, networkServer.broadcastRequestPort, buf,
                                         networkServer.broadcastInetAddress, networkServer.broadcastRequestPort)
        }

    }
}
