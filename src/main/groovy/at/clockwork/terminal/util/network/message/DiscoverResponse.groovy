/*
 * Describes a client: hostname, address maps, MAC addresses, version strings for the OS and two
 * applications, and raw network-interface text.
 */
package at.clockwork.terminal.util.network.message

class DiscoverResponse extends AMessage {

    String clientHostname
    List<Map> clientAddresses
    List<String> clientMacAddresses

    String osVersion
    String terminalApplicationVersion
    String discoveryApplicationVersion

    String networkInterfacesContent
}
