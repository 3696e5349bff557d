/*
 * Server that builds a FirmwareUpdateRequest from the current selected IP and MAC addresses, url
 * and md5 on every getRequest() call. All four default to empty strings, and changes take effect
 * on the next request built.
 */
package at.clockwork.terminal.util.network

import at.clockwork.terminal.util.network.message.AMessage
import at.clockwork.terminal.util.network.message.FirmwareUpdateRequest

/**
 * Serves firmware update requests.
 */
class FirmwareUpdateServer extends ANetworkServer {
  String selectedIPAddress = ''
  String selectedMACAddress = ''

  String url = ''
  String md5 = ''

  @Override
  AMessage getRequest() {
    return new FirmwareUpdateRequest(
        selectedIPAddress,
        selectedMACAddress,

        url,
        md5
    )
  }
}
