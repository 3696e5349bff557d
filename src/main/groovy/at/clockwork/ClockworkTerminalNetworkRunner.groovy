/*
 * Command-line test harness for the terminal's network layer, run as one of four roles chosen by
 * the first argument. It first prints every local network interface and address, then builds and
 * starts the matching servers and clients. Each server role also starts a NetworkResponseClient
 * with this runner as its listener, so replies arrive in onMessageEventReceived and are printed by
 * message type. The networkFilesServer role also sends its request once over multicast, broadcast
 * and unicast UDP.
 */
package at.clockwork

import at.clockwork.terminal.util.network.DiscoverServer
import at.clockwork.terminal.util.network.HeartbeatServer
import at.clockwork.terminal.util.network.NetworkFilesServer
import at.clockwork.terminal.util.network.NetworkRequestClient
import at.clockwork.terminal.util.network.NetworkResponseClient
import at.clockwork.terminal.util.network.NetworkUtil
import at.clockwork.terminal.util.network.event.IMessageEventListener
import at.clockwork.terminal.util.network.event.MessageEvent
import at.clockwork.terminal.util.network.message.ACKResponse
import at.clockwork.terminal.util.network.message.AMessage
import at.clockwork.terminal.util.network.message.DiscoverResponse
import at.clockwork.terminal.util.network.message.HeartbeatResponse
import at.clockwork.terminal.util.network.message.NACKResponse
import at.clockwork.terminal.util.network.packet.BroadcastPacket
import at.clockwork.terminal.util.network.packet.MulticastPacket
import at.clockwork.terminal.util.network.packet.UDPPacket
import groovy.transform.CompileStatic

/**
 * ClockworkTerminalNetworkRunner
 * testing the 'net' stuff for the ClockworkTerminal.
 */
@CompileStatic
class ClockworkTerminalNetworkRunner implements IMessageEventListener {
    /**
     * Lists the four first-argument values that the constructor's switch accepts; it is printed
     * whenever the argument is missing or unknown.
     */
    final static String USAGE = "usage: [discoverServer|heartbeatServer|networkFilesServer|client]"

    final static String APPVERSION = "0.1"

    /**
     * All the work happens here: the constructor prints the interfaces, starts the chosen role's
     * threads and then returns.
     */
    ClockworkTerminalNetworkRunner(String...args) {
        // list every network interface with its addresses
        NetworkInterface.networkInterfaces.each { NetworkInterface networkInterface ->
            println("networkInterface: ${networkInterface.displayName} supports multicast=${networkInterface.supportsMulticast()}")
            networkInterface.inetAddresses.each { InetAddress inetAddress ->
                println("  inetAddress: ${inetAddress.canonicalHostName}")

                // The flag only marks non-loopback, non-multicast IPv4 addresses in the printout;
                // no later code reads it.
                Boolean used = false
                if (!inetAddress.isLoopbackAddress()
                        && !inetAddress.multicastAddress
                        && inetAddress instanceof Inet4Address) {
                    used = true
                    println("  -> USED")
                } else {
                    println("  -> NOT USED")
                }

                // Groovy's properties map dumps every readable property of the address; the flag
                // only changes the indentation.
                inetAddress.properties.each {
                    if (used) {
                        println("    ${it}")
                    } else {
                        println("            ${it}")
                    }
                }
            }
        }

        // The null-safe count treats a null array like an empty one, and exiting here keeps
        // args[0] from being read when there is nothing to read.
        if ((args?.size() ?: 0) <= 0) {
            println("fehlende Parameter: " + USAGE)
            System.exit(-5)
        }

        // Role names are compared as exact, case-sensitive strings.
        switch (args[0]) {
            case "discoverServer":
                println("i'm a ${args[0]}")
                println("====================")

                def networkResponseClient = new NetworkResponseClient()
                // The listener is added before any thread starts, so the first received replies
                // already reach onMessageEventReceived.
                networkResponseClient.addToMessageEventListener(this)
                networkResponseClient.startMulticastThreads()
                networkResponseClient.startBroadcastThread()

                // The discover server's threads start only after the response client's threads are
                // running.
                def discoverServer = new DiscoverServer()
                discoverServer.startMulticastThreads()
                discoverServer.startBroadcastThread()
                break

            case "heartbeatServer":
                println("i'm a ${args[0]}")
                println("====================")

                def networkResponseClient = new NetworkResponseClient()
                networkResponseClient.addToMessageEventListener(this)
                networkResponseClient.startMulticastThreads()
                networkResponseClient.startBroadcastThread()
                // Unlike discoverServer mode, this role also starts the response client's UDP
                // thread, so replies sent by unicast are heard too.
                networkResponseClient.startUDPThread()

                def heartbeatServer = new HeartbeatServer()
                heartbeatServer.startMulticastThreads()
                heartbeatServer.startBroadcastThread()
                // The UDP target, set by the system property heartbeatServer.udpAddress, is added
                // before startUDPThreads is called.
                heartbeatServer.addToUdpInetAddresses(System.getProperty("heartbeatServer.udpAddress", "10.0.1.134"))
                heartbeatServer.startUDPThreads()
                break

            case "networkFilesServer":
                println("i'm a ${args[0]}")
                println("====================")

                def networkResponseClient = new NetworkResponseClient()
                networkResponseClient.addToMessageEventListener(this)
                networkResponseClient.startMulticastThreads()
                networkResponseClient.startBroadcastThread()
                networkResponseClient.startUDPThread()

                NetworkFilesServer networkFilesServer
                // Six arguments are the role name plus five settings in fixed order; with five or
                // fewer, all of them are ignored and the defaults below are used.
                if (args.size() >= 6) {
                    // Only the exact word true, in any letter case, enables dhcp; for example
                    // "True" gives true, while "yes" or "1" gives false.
                    networkFilesServer = new NetworkFilesServer(
                        hostname: "${args[1]}",
                        dhcp: "${args[2]}".equalsIgnoreCase("TRUE"),
                        ipAddress: "${args[3]}",
                        subnetMask: "${args[4]}",
                        gateway: "${args[5]}"
                    )
                } else {
                    // Fallback settings, used when fewer than six arguments are given.
                    networkFilesServer = new NetworkFilesServer(
                        hostname: "raspberry",
                        dhcp: true,
                        ipAddress: "10.0.1.201",
                        subnetMask: "255.255.255.0",
                        gateway: "10.0.1.254"
                    )
                }

                // send the network files request from every local address via multicast, broadcast and UDP
                NetworkUtil.getIPAddresses().each { inetAddress ->
                    BroadcastPacket packet = new BroadcastPacket()
                    packet.setSenderInetAddress(inetAddress)
                    // Outgoing datagrams use the broadcast request port as their local port.
                    packet.setSenderPort(networkFilesServer.getBroadcastRequestPort())
                    packet.setMessage(networkFilesServer.getRequest())
                    // Tells receivers which UDP port to send their reply to.
                    packet.setReceivingUDPPort(networkFilesServer.getBroadcastResponsePort())
                    // Multicast and UDP clients read their own packet types, which name where to answer.
                    MulticastPacket multicastPacket = new MulticastPacket(senderInetAddress: inetAddress, senderPort: packet.getSenderPort(),
                        message: packet.getMessage(), receivingMulticastPort: networkFilesServer.getMulticastResponsePort())
                    UDPPacket udpPacket = new UDPPacket(senderInetAddress: inetAddress, senderPort: packet.getSenderPort(),
                        message: packet.getMessage(), receivingUDPPort: networkFilesServer.getUdpResponsePort())
    
                    // One multicast datagram is sent for each configured multicast group address.
                    networkFilesServer.getMulticastInetAddresses().each { multicastInetAdress ->
                        multicastPacket.setReceivingMulticastInetAddress(multicastInetAdress)
                        NetworkUtil.sendUDPMulticast(
                            inetAddress,
                            networkFilesServer.getBroadcastRequestPort(),
                            multicastPacket.getBytes(),
                            multicastInetAdress,
                            networkFilesServer.getMulticastRequestPort()
                        )
                    }

                    // The broadcast uses the same port number on both the local and the remote
                    // side.
                    NetworkUtil.sendUDPBroadcast(
                        inetAddress,
                        networkFilesServer.getBroadcastRequestPort(),
                        packet.getBytes(),
                        networkFilesServer.getBroadcastInetAddress(),
                        networkFilesServer.getBroadcastRequestPort()
                    )
                    // A unicast copy goes to one host, set by the system property
                    // networkFilesServer.udpAddress, on the UDP request port.
                    NetworkUtil.sendUDP(
                        inetAddress,
                        networkFilesServer.getUdpRequestPort(),
                        udpPacket.getBytes(),
                        Inet4Address.getByName(System.getProperty("networkFilesServer.udpAddress", "10.0.1.201")),
                        networkFilesServer.getUdpRequestPort()
                    )
                }
                break

            case "client":
                println("i'm a ${args[0]}")
                println("====================")

                // Client mode registers no listener, so none of its traffic reaches
                // onMessageEventReceived.
                def networkRequestClient = new NetworkRequestClient()
                networkRequestClient.startMulticastThreads()
                networkRequestClient.startBroadcastThread()
                networkRequestClient.startUDPThread()
                break

            // An unknown role prints the given arguments and the usage text, then exits.
            default:
                println("falsche Parameter (${args}): ${USAGE}")
                System.exit(-5)
        }
    }

    static void main(String... args) {
        new ClockworkTerminalNetworkRunner(args)
    }

    @Override
    void onMessageEventReceived(MessageEvent event) {
        println("============== onMessageEventReceived")

        AMessage response = event.getMessage()
        // The message may be null; the safe-navigation operator then prints null instead of
        // throwing.
        println("============== ${response?.class}")

        // Groovy matches a Class case with isInstance, so a null message or an unlisted type
        // matches no case and nothing more is printed.
        switch (response) {
            case DiscoverResponse:
                ((DiscoverResponse) response).clientAddresses.each {
                    println("XXX: ${it}")
                }
                println("yyy: ${((DiscoverResponse) response).clientAddresses}")

                println("""--- DiscoverResponsexxx:
clientHostname=${((DiscoverResponse) response).clientHostname}
clientAddresses=${((DiscoverResponse) response).clientAddresses}
clientMacAddresses=${((DiscoverResponse) response).clientMacAddresses}
""")
                break

            case HeartbeatResponse:
                println("""--- HeartbeatResponse:
clientAddresses=${((HeartbeatResponse) response).clientAddresses}
""")
                break

            case ACKResponse:
                println("""--- ACK""")
                break

            case NACKResponse:
                println("""--- NACK""")
                break
        }
    }
}
