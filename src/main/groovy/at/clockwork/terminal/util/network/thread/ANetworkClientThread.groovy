/*
 * Abstract base for a background thread that keeps calling listen() while the running flag is set.
 * Subclasses set the client, port offset and timeout that listen() uses.
 */
package at.clockwork.terminal.util.network.thread

import at.clockwork.terminal.util.network.INetworkClient

/**
 * thread for endless listening to messages from the server
 */
abstract class ANetworkClientThread extends Thread implements Serializable {
    final static int STARTET_AT_SERVER = 1
    final static int STARTET_AT_CLIENT = 2

    volatile boolean running = false

    protected INetworkClient networkClient
    protected int portOffset
    protected int timeout
    protected int startedAt

    /**
     * starts the thread
     * @return false
     */
    boolean startThread() {
        // The flag is set before start() so the loop in run() sees true on its first check.
        running = true
        start()
    }

    /**
     * stops the thread
     * @return false if stopped
     */
    boolean stopThread() {
        // Clearing the flag does not interrupt a listen() in progress; the loop ends once that
        // call returns.
        running = false
    }

    /**
     * loops procedure listen()
     */
    @Override
    void run() {
        while(running) {
            listen()
        }
    }

    /**
     * listens to messages from the server
     * @return success
     */
    abstract boolean listen()
}
