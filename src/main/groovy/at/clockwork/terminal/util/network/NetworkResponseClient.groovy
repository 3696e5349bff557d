/*
 * Wraps each message given to getResponse in a MessageEvent and passes it to every registered
 * IMessageEventListener, in the order they were added. Listeners are added and removed through the
 * two helper methods. No reply message is ever produced.
 */
package at.clockwork.terminal.util.network

import at.clockwork.terminal.util.network.event.IMessageEventListener
import at.clockwork.terminal.util.network.event.MessageEvent
import at.clockwork.terminal.util.network.message.AMessage

class NetworkResponseClient extends ANetworkClient implements INetworkClient, Serializable {

    List<IMessageEventListener> messageEventListeners = []

    NetworkResponseClient() {
        super()

        portOffset = 1
        timeout = 15000
    }

    @Override
    AMessage getResponse(AMessage responseFromClient) {
        MessageEvent event = new MessageEvent()
        event.setMessage(responseFromClient)

        fireMessageEvent(event)

        // Always returns null; any handling of the message happens inside the listeners.
        return null
    }

    /**
     * fires a MessageEvent to all registered listeners
     */
    void fireMessageEvent(MessageEvent messageEvent) {
        messageEventListeners.each {it -> it.onMessageEventReceived(messageEvent)}
    }

    void addToMessageEventListener(IMessageEventListener messageEventListener) {
        // += builds a new list rather than changing the old one, so an each loop already running
        // is not disturbed.
        this.messageEventListeners += messageEventListener
    }

    void removeFromMessageEventListener(IMessageEventListener messageEventListener) {
        // -= removes every listener equal to the argument, not just the first.
        this.messageEventListeners -= messageEventListener
    }
}
