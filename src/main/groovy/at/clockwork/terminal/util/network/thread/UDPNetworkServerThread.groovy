/*
 * Unicast counterpart of the broadcast and multicast server threads: builds the server's current
 * request into a UDPPacket for each local IP address and sends it to one target address on the UDP
 * request port. Each packet names the UDP response port to which the client sends its reply.
 */
package at.clockwork.terminal.util.network.thread

import at.clockwork.terminal.util.network.ANetworkServer
import at.clockwork.terminal.util.network.NetworkUtil
import at.clockwork.terminal.util.network.message.AMessage
import at.clockwork.terminal.util.network.packet.UDPPacket

import java.net.InetAddress

class UDPNetworkServerThread extends ANetworkServerThread
{
  private InetAddress udpInetAddress

  UDPNetworkServerThread(ANetworkServer networkServer, InetAddress udpInetAddress)
  {
    println("${new Date().format('yyyy-MM-dd HH:mm:ss.SSS')}: UDPNetworkServerThread(networkServer=${networkServer}, udpInetAddress=${udpInetAddress})")
    this.networkServer = networkServer
    this.udpInetAddress = udpInetAddress
  }

  @Override
  boolean send()
  {
    return NetworkUtil.getIPAddresses().each { ipAddress ->
      UDPPacket packet = new UDPPacket()
      packet.setSenderInetAddress(ipAddress)
      packet.setSenderPort(networkServer.getUdpRequestPort())

      AMessage request = networkServer.getRequest()
      packet.setMessage(request)
      // UDPNetworkClientThread sends its reply to the sender address at this port.
      packet.setReceivingUDPPort(networkServer.getUdpResponsePort())

      return NetworkUtil.sendUDP(ipAddress, networkServer.getUdpRequestPort(), packet.getBytes(),
              udpInetAddress, networkServer.getUdpRequestPort())
    }
  }
}
