/*
 * Abstract base for a background thread that calls send() repeatedly, pausing INTERVAL
 * milliseconds between calls, until stopThread() clears the running flag.
 */
package at.clockwork.terminal.util.network.thread

import at.clockwork.terminal.util.network.ANetworkServer

/**
 * thread for endless running of sending broadcast-packets of e.g. 'server wants to speak'-message
 */
abstract class ANetworkServerThread extends Thread implements Serializable {
    /**
     * Pause in milliseconds between sends; the client threads also use it as the upper bound of
     * their random reply delay.
     */
    static final long INTERVAL = 2000
    volatile boolean running = false
    protected ANetworkServer networkServer

    /**
     * starts the thread
     * @return false
     */
    boolean startThread() {
        running = true
        start()
    }

    /**
     * stops the thread
     * @return false if stopped
     */
    boolean stopThread() {
        running = false
    }

    /**
     * loops procedure send() and pauses for INTERVAL value
     */
    @Override
    void run() {
        while(running) {
            send()
            // The pause comes after each send, so the first send happens at once and a stop takes
            // effect within one send plus one pause.
            Thread.sleep(INTERVAL)
        }
    }

    /**
     * sends the message to network
     * @return success
     */
    abstract boolean send()
}
