/*
 * Network packet that records the multicast sender's address and port, the receiving multicast
 * address and port, and a UDP port; ports default to 0 and addresses to null.
 */
package at.clockwork.terminal.util.network.packet

/**
 * A multicast packet.
 */
class MulticastPacket extends ANetworkPacket {
	InetAddress multicastSenderInetAddress
	int multicastSenderPort = 0
	InetAddress receivingMulticastInetAddress
	int receivingMulticastPort = 0
	int receivingUDPPort = 0
}
