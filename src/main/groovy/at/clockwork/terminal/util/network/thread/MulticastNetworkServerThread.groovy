/*
 * Builds and multicasts a request from the server side, once per local IP address. Each packet
 * tells clients where to answer: the same group at the server's multicast response port, plus its
 * UDP response port. The group address is the only state of its own and can be replaced through
 * the setter between sends.
 */
package at.clockwork.terminal.util.network.thread

import at.clockwork.terminal.util.network.ANetworkServer
import at.clockwork.terminal.util.network.NetworkUtil
import at.clockwork.terminal.util.network.message.AMessage
import at.clockwork.terminal.util.network.packet.MulticastPacket

import java.net.InetAddress

class MulticastNetworkServerThread extends ANetworkServerThread
{
  private InetAddress multicastInetAddress

  MulticastNetworkServerThread(ANetworkServer networkServer, InetAddress multicastInetAddress)
  {
    this.networkServer = networkServer
    this.multicastInetAddress = multicastInetAddress
  }

  @Override
  boolean send()
  {
    return NetworkUtil.getIPAddresses().each { ipAddress ->
      MulticastPacket packet = new MulticastPacket()
      packet.setSenderInetAddress(ipAddress)
      packet.setSenderPort(networkServer.getMulticastRequestPort())

      // The request is fetched again for every address, so each copy carries whatever getRequest
      // returns at that moment.
      AMessage request = networkServer.getRequest()
      packet.setMessage(request)
      packet.setMulticastSenderInetAddress(multicastInetAddress)
      packet.setMulticastSenderPort(networkServer.getMulticastRequestPort())
      packet.setReceivingMulticastInetAddress(multicastInetAddress)
      packet.setReceivingMulticastPort(networkServer.getMulticastResponsePort())
      packet.setReceivingUDPPort(networkServer.getUdpResponsePort())

      // Sent to the multicast request port, which clients with a port offset of zero listen on. As
      // with the client, the result is the Groovy truth of the collection that each returns, true
      // when any local address exists.
      return NetworkUtil.sendUDPMulticast(ipAddress, networkServer.getMulticastRequestPort(), packet.getBytes(),
              multicastInetAddress, networkServer.getMulticastRequestPort())
    }
  }

  InetAddress getMulticastAddress()
  {
    return multicastInetAddress
  }

  void setMulticastInetAddress(InetAddress multicastAddress)
  {
    this.multicastInetAddress = multicastAddress
  }
}
