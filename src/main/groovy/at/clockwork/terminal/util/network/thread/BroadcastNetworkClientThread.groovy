/*
 * Listens for UDP broadcast packets on the client's request port plus the port offset. If a packet
 * names no MAC address or one of this machine's, it asks the client for a response and broadcasts
 * that back from each local IP address to the port the server named. listen() is driven by the
 * loop in ANetworkClientThread, which ignores its result.
 */
package at.clockwork.terminal.util.network.thread

import at.clockwork.terminal.util.network.ANetworkClient
import at.clockwork.terminal.util.network.INetworkClient
import at.clockwork.terminal.util.network.NetworkUtil
import at.clockwork.terminal.util.network.message.AMessage
import at.clockwork.terminal.util.network.packet.ANetworkPacket
import at.clockwork.terminal.util.network.packet.BroadcastPacket

class BroadcastNetworkClientThread extends ANetworkClientThread {

    /**
     * constructor for endless listening to broadcast-packets from the server
     */
    BroadcastNetworkClientThread(INetworkClient networkClient, int portOffset, int timeout) {
        println "${new Date().format('yyyy-MM-dd HH:mm:ss.SSS')}: BroadcastNetworkClientThread(networkClient=$networkClient, portOffset=$portOffset, timeout=$timeout)"
        this.networkClient = networkClient
        this.portOffset = portOffset
        this.timeout = timeout
    }

    /**
     * listens to server messages and sends the businessclients' message to all network-interfaces's broadcast-addressses
     * @return success = true, false = message not sent or interfering message received
     */
    @Override
    boolean listen() {
        // listen to broadcast messages
        DatagramPacket receivePacket = NetworkUtil.listenUDPBroadcast(((ANetworkClient) networkClient).broadcastRequestPort + portOffset, timeout)
        // When listenUDPBroadcast gives null, nothing is handled and listen() falls through to the
        // final return.
        if(receivePacket != null) {
            // convert received packet to BroadcastPacket
            BroadcastPacket packet = ANetworkPacket.getInstance(receivePacket.data[0..receivePacket.length-1] as byte[])
            // A null result from getInstance means the bytes were not recognised as a packet.
            if (!packet) {
                println "${new Date().format('yyyy-MM-dd HH:mm:ss.SSS')}: BroadcastNetworkClientThread.listen(): unkown receivePacket: $receivePacket.properties"
                return false
            }
            // check if mac-address in received packet is empty or same like the network client' own
            if (packet.getClientMacAddress() == null || packet.getClientMacAddress().size() == 0 ||
                NetworkUtil.macAddresses.any { String it -> it == packet.getClientMacAddress() }) {
                // get response from client-businessproc.
                AMessage response = networkClient.getResponse(packet.getMessage())
                // return true when no response
                if (!response)
                    // No response means the client has nothing to send, which counts as success.
                    return true
                // sleep random time
                long sleep = (long)(Math.random() * ANetworkServerThread.INTERVAL)
                Thread.sleep(sleep)
                // send client's business message to broadcast address of each network-interface
                return NetworkUtil.IPAddresses.each { ipAddress ->
                    // compose response message BroadcastPacket
                    BroadcastPacket sendPacket = new BroadcastPacket()
                    // The value returned is the result of each, which Groovy gives as the iterated
                    // address collection.
                    sendPacket.setSenderInetAddress(ipAddress)
                    // The reply targets the port the server put in its packet's receiving-port
                    // field.
                    sendPacket.setSenderPort(packet.getReceivingUDPPort())
                    sendPacket.setMessage(response)
                    // Set to 0, the reply's receiving port names no port for a further answer.
                    sendPacket.setReceivingUDPPort(0)
                    byte[] buf = sendPacket.getBytes()

                    // send the packet
                    NetworkUtil.sendUDPBroadcast(ipAddress, packet.getReceivingUDPPort(), buf,
                                                 ((ANetworkClient) networkClient).broadcastInetAddress, packet.getReceivingUDPPort())

                }
            }
            // mac-address is different
            else {
                // The packet named a MAC address that matches none of this machine's, so it is
                // ignored.
                println "${new Date().format('yyyy-MM-dd HH:mm:ss.SSS')}: BroadcastNetworkClientThread.listen(): mac-address is different"
                return false
            }
        }
        // Reached only when no packet was received.
        return null
    }

}
