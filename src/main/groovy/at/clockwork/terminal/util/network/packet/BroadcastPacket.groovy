/*
 * Network packet that adds a receiving UDP port, which defaults to 0.
 */
package at.clockwork.terminal.util.network.packet

class BroadcastPacket extends ANetworkPacket {
	int receivingUDPPort = 0
}
