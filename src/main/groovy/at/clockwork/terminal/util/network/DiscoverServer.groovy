/*
 * Server whose request is a DiscoverRequest, built with no arguments each time getRequest() runs.
 */
package at.clockwork.terminal.util.network

import at.clockwork.terminal.util.network.message.AMessage
import at.clockwork.terminal.util.network.message.DiscoverRequest

/**
 * Serves discover requests.
 */
class DiscoverServer extends ANetworkServer {
  @Override
  AMessage getRequest() {
    return new DiscoverRequest(
    )
  }
}
