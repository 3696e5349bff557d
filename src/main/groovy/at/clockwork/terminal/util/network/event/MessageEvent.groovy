/*
 * Wraps a single AMessage so that it can be passed to listeners.
 */
package at.clockwork.terminal.util.network.event

import at.clockwork.terminal.util.network.message.AMessage

class MessageEvent implements Serializable {

    AMessage message
}
