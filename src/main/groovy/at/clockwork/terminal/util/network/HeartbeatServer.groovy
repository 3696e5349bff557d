/*
 * Server whose request is a HeartbeatRequest, built with no arguments each time getRequest() runs.
 */
package at.clockwork.terminal.util.network

import at.clockwork.terminal.util.network.message.AMessage
import at.clockwork.terminal.util.network.message.HeartbeatRequest

/**
 * Serves heartbeat requests.
 */
class HeartbeatServer extends ANetworkServer {
  @Override
  AMessage getRequest() {
    return new HeartbeatRequest(
    )
  }
}
