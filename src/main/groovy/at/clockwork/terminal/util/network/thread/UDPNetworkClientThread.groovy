/*
 * Unicast counterpart of the multicast client. listen waits on a UDP port for one request, asks
 * the network client for a response, and sends it straight back to the requester from each local
 * address. The port is the client's UDP request port plus the offset given to the constructor.
 * That offset and the timeout apply to every listen call.
 */
package at.clockwork.terminal.util.network.thread

import at.clockwork.terminal.util.network.ANetworkClient
import at.clockwork.terminal.util.network.INetworkClient
import at.clockwork.terminal.util.network.NetworkUtil
import at.clockwork.terminal.util.network.message.AMessage
import at.clockwork.terminal.util.network.packet.ANetworkPacket
import at.clockwork.terminal.util.network.packet.UDPPacket

import java.net.DatagramPacket

class UDPNetworkClientThread extends ANetworkClientThread
{
  UDPNetworkClientThread(INetworkClient networkClient, int portOffset, int timeout)
  {
    println("${new Date().format('yyyy-MM-dd HH:mm:ss.SSS')}: UDPNetworkClientThread(networkClient=${networkClient}, portOffset=${portOffset}, timeout=${timeout})")
    this.networkClient = networkClient
    this.portOffset = portOffset
    this.timeout = timeout
  }

  @Override
  boolean listen()
  {
    // Returns null when nothing arrives within the timeout, which skips straight to the final
    // false.
    DatagramPacket receivePacket = NetworkUtil.listenUDP(((ANetworkClient) networkClient).getUdpRequestPort() + portOffset, timeout, false)

    if (receivePacket != null)
    {
      // Slices the buffer to the received length before parsing, and the parsed packet is typed as
      // UDPPacket.
      UDPPacket networkPacket = ANetworkPacket.getInstance(receivePacket.getData()[0.. receivePacket.getLength() - 1] as byte[])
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
        // A random delay below the interval keeps several clients from answering at the same
        // instant.
        Thread.sleep(sleep)

        // Every reply goes to the requester's own address at the UDP port it named. The boolean
        // result is the Groovy truth of the address collection, true when there is at least one
        // local address.
        return NetworkUtil.getIPAddresses().each { ipAddress ->
          UDPPacket packet = new UDPPacket()
          packet.setSenderInetAddress(ipAddress)
          // The reply's sender port is the requester's response port, and its own receiving port
          // is set to 0.
          packet.setSenderPort(networkPacket.getReceivingUDPPort())
          packet.setMessage(response)
          packet.setReceivingUDPPort(0)

          return NetworkUtil.sendUDP(ipAddress, networkPacket.getReceivingUDPPort(), packet.getBytes(),
                  networkPacket.getSenderInetAddress(), networkPacket.getReceivingUDPPort())
        }
      }
      else
        println("UDPNetworkClientThread: unkown receivePacket: ${receivePacket.getProperties()}")
    }

    // Reached on timeout or when the data did not parse; the parse failure is logged just before.
    return false
  }
}
