/*
 * Starts and stops the client's broadcast, multicast and UDP worker threads, using the addresses
 * and ports inherited from ANetwork. Each start method builds a new thread object from this client
 * and the current portOffset and timeout, so those values must be set before starting. Multicast
 * gets one thread per configured group address. Stop methods signal only threads that exist and
 * are still alive.
 */
package at.clockwork.terminal.util.network

import at.clockwork.terminal.util.network.thread.BroadcastNetworkClientThread
import at.clockwork.terminal.util.network.thread.MulticastNetworkClientThread
import at.clockwork.terminal.util.network.thread.UDPNetworkClientThread
import groovy.transform.CompileStatic

/**
 * network client abstraction class
 * - protocol-dependent fields (ports, IPs)
 * - network behavior: params, procedures, ...
 */
@CompileStatic
abstract class ANetworkClient extends ANetwork implements INetworkClient, Serializable
{
  // new elements are added by '+=' to the list
  List<MulticastNetworkClientThread> multicastNetworkClientThreads = []
  BroadcastNetworkClientThread broadcastNetworkClientThread
  UDPNetworkClientThread udpNetworkClientThread

  // Copied into each thread at construction, so a later change reaches only threads created
  // afterwards.
  protected int portOffset = 0

  // Defaults to 10000 and is copied into each thread at construction; the thread classes decide
  // its unit.
  protected int timeout = 10000

  /**
   * start all multicastNetworkClientThreads
   */
  void startMulticastThreads()
  {
    println("${new Date().format('yyyy-MM-dd HH:mm:ss.SSS')}: ANetworkClient.startMulticastThreads(): getMulticastInetAddresses=${getMulticastInetAddresses()}")
    // Threads are appended and never removed here, so a second call adds another thread per
    // address alongside the earlier entries.
    getMulticastInetAddresses().each { multicastInetAddress -> MulticastNetworkClientThread multicastNetworkClientThread = new MulticastNetworkClientThread(this, multicastInetAddress, portOffset, timeout); multicastNetworkClientThreads += multicastNetworkClientThread; multicastNetworkClientThread.startThread() }
  }

  /**
   * stop all multicastNetworkClientThreads
   */
  void stopMulticastThreads()
  {
    println("${new Date().format('yyyy-MM-dd HH:mm:ss.SSS')}: ANetworkClient.stopMulticastThreads()")
    // Null or finished entries are skipped, and the list is not cleared afterwards.
    multicastNetworkClientThreads.each { thread -> (thread && thread.isAlive()) ? thread.stopThread() : null }
  }

  void startBroadcastThread()
  {
    println("${new Date().format('yyyy-MM-dd HH:mm:ss.SSS')}: ANetworkClient.startBroadcastThread()")
    // Overwrites the field, so a thread from an earlier start is no longer reachable from
    // stopBroadcastThread.
    broadcastNetworkClientThread = new BroadcastNetworkClientThread(this, portOffset, timeout)
    broadcastNetworkClientThread.startThread()
  }

  void stopBroadcastThread()
  {
    println("${new Date().format('yyyy-MM-dd HH:mm:ss.SSS')}: ANetworkClient.stopBroadcastThread()")
    if (broadcastNetworkClientThread && broadcastNetworkClientThread.isAlive())
    {
      broadcastNetworkClientThread.stopThread()
    }
  }

  void startUDPThread()
  {
    println("${new Date().format('yyyy-MM-dd HH:mm:ss.SSS')}: ANetworkClient.startUDPThread()")
    // Like the broadcast case, replacing the reference hides any earlier UDP thread from
    // stopUDPThread.
    udpNetworkClientThread = new UDPNetworkClientThread(this, portOffset, timeout)
    udpNetworkClientThread.startThread()
  }

  void stopUDPThread()
  {
    println("${new Date().format('yyyy-MM-dd HH:mm:ss.SSS')}: ANetworkClient.stopUDPThread()")
    if (udpNetworkClientThread && udpNetworkClientThread.isAlive())
    {
      udpNetworkClientThread.stopThread()
    }
  }

  int getPortOffset()
  {
    return portOffset
  }

  void setPortOffset(int portOffset)
  {
    this.portOffset = portOffset
  }

  int getTimeout()
  {
    return timeout
  }

  void setTimeout(int timeout)
  {
    this.timeout = timeout
  }
}
