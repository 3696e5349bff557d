/*
 * Server that carries a device's network settings in a NetworkFilesRequest, rebuilt from the
 * current field values on every getRequest() call.
 */
package at.clockwork.terminal.util.network

import at.clockwork.terminal.util.network.message.AMessage
import at.clockwork.terminal.util.network.message.NetworkFilesRequest

/**
 * Serves network files requests.
 */
class NetworkFilesServer extends ANetworkServer {
  String selectedIPAddress = ''
  String selectedMACAddress = ''

  /**
   * Unless set, the request uses hostname RPi, dhcp off, lan and wLan both enabled,
   * removeSerializedFiles off, and empty address strings.
   */
  String hostname = 'RPi'
  boolean dhcp = false
  boolean lan = true
  boolean wLan = true
  String ipAddress = ''
  String subnetMask = ''
  String gateway = ''
  String dns1 = ''
  String dns2 = ''

  boolean removeSerializedFiles = false
  String applicationServer = ''

  @Override
  AMessage getRequest() {
    // The arguments are positional, so their order must match the NetworkFilesRequest constructor.
    return new NetworkFilesRequest(
        selectedIPAddress,
        selectedMACAddress,
        hostname,
        dhcp,
        lan,
        wLan,
        ipAddress,
        subnetMask,
        gateway,
        dns1,
        dns2,
        removeSerializedFiles,
        applicationServer
    )
  }
}
