/*
 * Contract for clients that produce a response message for a given request message.
 */
package at.clockwork.terminal.util.network

import at.clockwork.terminal.util.network.message.AMessage

interface INetworkClient {
  AMessage getResponse(AMessage request)
}
