/*
 * Callback through which NetworkResponseClient hands over each received message.
 */
package at.clockwork.terminal.util.network.event

interface IMessageEventListener {

    /**
     * called for each MessageEvent that is fired to this listener
     */
    void onMessageEventReceived(MessageEvent messageEvent)
}
