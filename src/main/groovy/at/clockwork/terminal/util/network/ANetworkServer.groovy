/*
 * Base for servers that send a request message over multicast, broadcast or UDP, each through its
 * own thread. Subclasses supply the message through getRequest(). The start methods create threads
 * that are handed this server and keep them in fields. The stop methods later stop only the
 * threads still alive.
 */
package at.clockwork.terminal.util.network

import at.clockwork.terminal.util.network.thread.BroadcastNetworkServerThread
import at.clockwork.terminal.util.network.thread.MulticastNetworkServerThread
import at.clockwork.terminal.util.network.thread.UDPNetworkServerThread

/**
 * Serves a (broadcast or multicast) message.
 */
abstract class ANetworkServer extends ANetwork implements INetworkServer {
  List<MulticastNetworkServerThread> multicastNetworkServerThreads = []
  BroadcastNetworkServerThread broadcastNetworkServerThread
  List<UDPNetworkServerThread> udpNetworkServerThreads = []
  List<InetAddress> udpInetAddresses = []

  void startMulticastThreads() {
    multicastInetAddresses.each { multicastInetAddress ->
      MulticastNetworkServerThread multicastNetworkServerThread = new MulticastNetworkServerThread(this, multicastInetAddress)
      // Each start appends to this list without clearing it, so a later stop also visits threads
      // from earlier starts and skips those no longer alive.
      multicastNetworkServerThreads += multicastNetworkServerThread
      multicastNetworkServerThread.startThread()
    }
  }

  void stopMulticastThreads() {
    multicastNetworkServerThreads.each { thread ->
      if (thread && thread.isAlive()) {
        thread.stopThread()
      }
    }
  }

  void startBroadcastThread() {
    // This overwrites any earlier reference, so stopBroadcastThread reaches only the most recently
    // started thread.
    broadcastNetworkServerThread = new BroadcastNetworkServerThread(this)
    broadcastNetworkServerThread.startThread()
  }

  void stopBroadcastThread() {
    if (broadcastNetworkServerThread && broadcastNetworkServerThread.isAlive()) {
      broadcastNetworkServerThread.stopThread()
    }
  }

  void startUDPThreads() {
    println "${new Date().format("yyyy-MM-dd HH:mm:ss.SSS")}: ANetworkServer.startUDPThreads(): getUdpInetAddresses()=${udpInetAddresses}"

    udpInetAddresses.each { udpInetAddress ->
      println "${new Date().format("yyyy-MM-dd HH:mm:ss.SSS")}: ANetworkServer.startUDPThreads(): udpInetAddress=${udpInetAddress}"

      UDPNetworkServerThread udpNetworkServerThread = new UDPNetworkServerThread(this, udpInetAddress)
      udpNetworkServerThreads += udpNetworkServerThread
      udpNetworkServerThread.startThread()
    }
  }

  void stopUDPThreads() {
    udpNetworkServerThreads.each { thread ->
      if (thread && thread.isAlive()) {
        thread.stopThread()
      }
    }
  }

  void addToUdpInetAddresses(String udpHost) {
    // getByName resolves the host name and throws UnknownHostException if it cannot. Repeated
    // hosts are kept, and only UDP threads started afterwards see the change.
    udpInetAddresses += InetAddress.getByName(udpHost)
  }

  void removeFromUdpInetAddresses(String udpHost) {
    // Groovy list minus drops every entry equal to the resolved address.
    udpInetAddresses -= InetAddress.getByName(udpHost)
  }
}
