/*
 * Holds shared network defaults for subclasses: each of three base ports yields a request port and
 * a response port, plus one broadcast address and a multicast address list.
 */
package at.clockwork.terminal.util.network

import groovy.transform.CompileStatic

/**
 * network abstraction class
 * - protocol-dependent fields (ports, IPs)
 */
@CompileStatic
abstract class ANetwork implements Serializable
{
  static final int BROADCASTPORT = 20621
  static final int MULTICASTPORT = 20623
  static final int UDPPORT = 20625

  int broadcastRequestPort = BROADCASTPORT + 0
  // Response port is base plus one, so 20621 becomes 20622.
  int broadcastResponsePort = BROADCASTPORT + 1
  int multicastRequestPort = MULTICASTPORT + 0
  int multicastResponsePort = MULTICASTPORT + 1
  int udpRequestPort = UDPPORT + 0
  int udpResponsePort = UDPPORT + 1

  // limited broadcast address
  InetAddress broadcastInetAddress = InetAddress.getByName("255.255.255.255")
  List<InetAddress> multicastInetAddresses = [InetAddress.getByName("238.237.236.235")]
}
