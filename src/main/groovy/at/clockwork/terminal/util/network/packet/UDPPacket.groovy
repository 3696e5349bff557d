package at.clockwork.terminal.util.network.packet

/**
 * A UDP packet.
 */
class UDPPacket extends ANetworkPacket {
	int receivingUDPPort = 0
}
