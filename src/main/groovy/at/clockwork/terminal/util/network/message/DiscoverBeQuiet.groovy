/*
 * Names a client by hostname, address maps and MAC addresses, with beQuite defaulting to zero.
 */
package at.clockwork.terminal.util.network.message

class DiscoverBeQuiet extends AMessage {

    String clientHostname
    List<Map> clientAddresses
    List<String> clientMacAddresses

    long beQuite = 0
}
