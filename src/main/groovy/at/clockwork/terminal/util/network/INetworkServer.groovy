/*
 * Contract for servers, where getRequest() supplies the message they serve.
 */
package at.clockwork.terminal.util.network

import at.clockwork.terminal.util.network.message.AMessage

/**
 * Serves a (broadcast or multicast) message.
 */
interface INetworkServer {
  AMessage getRequest()
}
