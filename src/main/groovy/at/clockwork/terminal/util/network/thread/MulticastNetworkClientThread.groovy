/*
 * Answers multicast requests on the client side. listen waits on a multicast group for one packet,
 * asks the network client for a response, and multicasts that response back from every local
 * address. The port offset and timeout are set once in the constructor and read through the
 * inherited fields on every listen call. The listening port is the client's multicast request port
 * shifted by that offset.
 */
package at.clockwork.terminal.util.network.thread

import at.clockwork.terminal.util.network.ANetworkClient
import at.clockwork.terminal.util.network.INetworkClient
import at.clockwork.terminal.util.network.NetworkUtil
import at.clockwork.terminal.util.network.message.AMessage
import at.clockwork.terminal.util.network.packet.ANetworkPacket
import at.clockwork.terminal.util.network.packet.MulticastPacket

import java.net.DatagramPacket
import java.net.InetAddress

class MulticastNetworkClientThread extends ANetworkClientThread
{
  // Group joined while listening. Replies instead go to the group named in each incoming request.
  private InetAddress multicastAddress

  MulticastNetworkClientThread(INetworkClient networkClient, InetAddress multicastAddress, int portOffset, int timeout)
  {
    println("${new Date().format('yyyy-MM-dd HH:mm:ss.SSS')}: MulticastNetworkClientThread(networkClient=${networkClient}, multicastAddress=${multicastAddress}, portOffset=${portOffset}, timeout=${timeout})")
    this.networkClient = networkClient
    this.multicastAddress = multicastAddress
    this.portOffset = portOffset
    this.timeout = timeout
  }

  @Override
  boolean listen()
  {
    // Returns null when nothing arrives within the timeout, which falls through to the final
    // false.
    DatagramPacket receivePacket = NetworkUtil.listenUDPMulticast(multicastAddress, ((ANetworkClient) networkClient).getMulticastRequestPort() + portOffset, timeout)

    if (receivePacket != null)
    {
      // Copies only the received bytes, since the datagram buffer can be longer than the packet.
      MulticastPacket networkPacket = ANetworkPacket.getInstance(receivePacket.getData()[0.. receivePacket.getLength() - 1] as byte[])

      if (networkPacket)
      {
        AMessage response = networkClient.getResponse(networkPacket.getMessage())

        if (!response)
        {
          // no broadcasting if there is no response
          return true
        }

        // don't speak all in one, wait a random time before answering
        long sleep = ANetworkServerThread.INTERVAL * Math.random()
        // The delay is the interval times a value in [0,1), truncated to whole milliseconds. With
        // the interval of 2000 it lands between 0 and 1999.
        Thread.sleep(sleep)

        // each discards the closure's value, so the boolean result is the Groovy truth of the
        // address collection. It is true when at least one local address exists, whatever the
        // sends return.
        return NetworkUtil.getIPAddresses().each { ipAddress ->
          MulticastPacket packet = new MulticastPacket()
          packet.setSenderInetAddress(ipAddress)
          packet.setSenderPort(networkPacket.getReceivingMulticastPort())
          packet.setMessage(response)
          // The reply goes to the group and port that the request named for answers, not the group
          // this thread listens on.
          packet.setMulticastSenderInetAddress(networkPacket.getReceivingMulticastInetAddress())
          packet.setMulticastSenderPort(networkPacket.getReceivingMulticastPort())
          // The receiving fields are cleared on the reply packet.
          packet.setReceivingMulticastInetAddress(null)
          packet.setReceivingMulticastPort(0)

          return NetworkUtil.sendUDPMulticast(ipAddress, networkPacket.getReceivingMulticastPort(), packet.getBytes(),
                  networkPacket.getReceivingMulticastInetAddress(), networkPacket.getReceivingMulticastPort())
        }
      }
      else
      {
        // Data that does not parse as a packet is logged and reported as false.
        println("${new Date().format('yyyy-MM-dd HH:mm:ss.SSS')}: MulticastNetworkClientThread.listen(): unkown receivePacket: ${receivePacket.getProperties()}")
        return false
      }
    }

    return false
  }
}
