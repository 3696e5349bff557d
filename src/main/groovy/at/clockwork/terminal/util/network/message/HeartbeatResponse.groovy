/*
 * Holds only a list of address maps, which stays null unless it is set.
 */
package at.clockwork.terminal.util.network.message

class HeartbeatResponse extends AMessage {

    List<Map> clientAddresses
}
