/*
 * Sends single UDP datagrams (unicast, multicast, broadcast), receives one datagram at a time, and
 * reads facts about the host's network setup. Each send and listen method opens its own socket,
 * uses it for one datagram and closes it in finally, so no socket is kept between calls; the two
 * constants are the only shared state. Failures do not reach the caller from these methods: sends
 * report false and listens return null. Both listenUDP overloads and listenUDPBroadcast end in the
 * three-argument listenUDP, and getMacAddresses chains getIPAddresses into getMacAddress for each
 * address.
 */
package at.clockwork.terminal.util.network

import at.clockwork.utility.Command
import groovy.io.FileType

/**
 * NetworkUtil
 *
 * - Klasse mit Network-Methoden
 */
class NetworkUtil {

    /**
     * Size of the receive buffer in bytes, 1024 * 8 = 8192; DatagramSocket.receive cuts a longer
     * incoming datagram to this length.
     */
    final static int MAXMSGSIZE = 1024 * 8
    /**
     * Default receive timeout in milliseconds, 1000 * 60 = 60000, i.e. one minute, used by the
     * one-argument listenUDP and as the default of listenUDPMulticast.
     */
    final static int DEFTIMEOUT = 1000 * 60

    // ----------------------------------------------------------------------------------------------------------------

    /**
     * sendUDP
     *
     * - UDP-Daten senden
     *
     * @param localInterfaceInetAddress zu benutzende Netzwerkkarte (InetAddress)
     * @param localPort Portnummer (int)
     * @param message Daten (byte[])
     * @param destinationInetAddress Ziel-Adresse (InetAddress)
     * @param destinationPort Ziel-Port (int)
     * @return boolean
     */
    static boolean sendUDP(InetAddress localInterfaceInetAddress, int localPort, byte[] message,
                           InetAddress destinationInetAddress, int destinationPort)
    {
        // The socket constructor binds the local port on the given interface address, so the
        // datagram is sent from that address; a port already in use fails there and the method
        // returns false, and a localPort of 0 lets the system pick a free port.
        DatagramSocket socket = null
        boolean result = false

        try
        {
            // The packet wraps the whole message array, so every byte of it is sent; a null
            // message throws here, the generic handler catches it, and the result is false.
            DatagramPacket packet = new DatagramPacket(message, message.length, destinationInetAddress, destinationPort)
            socket = new DatagramSocket(localPort, localInterfaceInetAddress)
            socket.setReuseAddress(true)
            socket.send(packet)
            // true only means the datagram was handed to the operating system; UDP gives no
            // delivery confirmation.
            result = true
        }
        catch (IOException ex)
        {
            ex.printStackTrace()
            result = false
        }
        catch (Exception ex)
        {
            ex.printStackTrace()
            result = false
        }
        finally
        {
            // The null check covers failures before the socket exists, such as a bind error in the
            // constructor.
            if (socket != null)
                socket.close()
        }

        return result
    }

    // ----------------------------------------------------------------------------------------------------------------

    /**
     * sendUDPMulticast
     *
     * - UDP-Multicast-Daten senden
     *
     * @param localInterfaceInetAddress zu benutzende Netzwerkkarte (InetAddress)
     * @param localPort Portnummer (int)
     * @param message Daten (byte[])
     * @param multicastAddress Multicast-Adresse (InetAddress)
     * @param multicastPort Multicast-Port (int)
     * @return boolean
     */
    static boolean sendUDPMulticast(InetAddress localInterfaceInetAddress, int localPort, byte[] message,
                                    InetAddress multicastAddress, int multicastPort)
    {
        DatagramSocket socket = null
        boolean result = false

        try
        {
            // Same flow as sendUDP with a group address and port as target; sending to a group
            // needs no membership, so a plain DatagramSocket is enough. Bound to the interface's
            // address, the datagram leaves by that interface (Linux picks the interface that owns
            // the source address for group and broadcast targets).
            DatagramPacket packet = new DatagramPacket(message, message.length, multicastAddress, multicastPort)
            socket = new DatagramSocket(localPort, localInterfaceInetAddress)
            socket.setReuseAddress(true)
            socket.send(packet)
            result = true
        }
        catch (IOException ex)
        {
            ex.printStackTrace()
            result = false
        }
        catch (Exception ex)
        {
            ex.printStackTrace()
            result = false
        }
        finally
        {
            if (socket != null)
                socket.close()
        }

        return result
    }

    // ----------------------------------------------------------------------------------------------------------------

    /**
     * sendUDPBroadcast
     *
     * - UDP-Broadcast-Daten versenden
     *
     * @param localInterfaceInetAddress zu benutzende Netzwerkkarte (InetAddress)
     * @param localPort Portnummer (int)
     * @param message Daten (byte[])
     * @param destinationInetAddress Ziel-Adresse (InetAddress)
     * @param destinationPort Ziel-Port (int)
     * @return boolean
     */
    static boolean sendUDPBroadcast(InetAddress localInterfaceInetAddress, int localPort, byte[] message,
                                    InetAddress destinationInetAddress, int destinationPort)
    {
        DatagramSocket socket = null
        boolean result = false

        try
        {
            DatagramPacket packet = new DatagramPacket(message, message.length, destinationInetAddress, destinationPort)
            socket = new DatagramSocket(localPort, localInterfaceInetAddress)
            socket.setReuseAddress(true)
            socket.setBroadcast(true)
            socket.send(packet)
            result = true
        }
        catch (IOException ex)
        {
            ex.printStackTrace()
            result = false
        }
        catch (Exception ex)
        {
            // This handler closes the socket itself; the close in finally then runs on an already
            // closed socket, where close has no further effect.
            if (socket != null)
                socket.close()
            result = false
        }
        finally
        {
            if (socket != null)
                socket.close()
        }

        return result
    }

    // ----------------------------------------------------------------------------------------------------------------

    /**
     * listenUDP
     *
     * - UDP-Eingangsdaten (nicht-Broadcast) mit Standard-Timeout empfangen
     *
     * @param port Port-Nummer (int)
     * @return DatagramPacket
     */
    static DatagramPacket listenUDP(int port)
    {
        // Waits up to DEFTIMEOUT (60000 ms) for one non-broadcast datagram on the port and returns
        // null if none arrives.
        return listenUDP(port, DEFTIMEOUT, false)
    }

    // ----------------------------------------------------------------------------------------------------------------

    /**
     * listenUDPBroadcast
     *
     * - UDP-Broadcast-Eingangsdaten empfangen
     *
     * @param port Port-Nummer (int)
     * @param timeout Timeout-Wert (int)
     * @return DatagramPacket
     */
    static DatagramPacket listenUDPBroadcast(int port, int timeout)
    {
        // A timeout of 0 waits without limit, as in the example call shown for the three-argument
        // listenUDP.
        DatagramPacket result = listenUDP(port, timeout, true)

        return result
    }
    
    // ----------------------------------------------------------------------------------------------------------------

    /**
     * listenUDP
     *
     * - UDP-Eingangsdaten empfangen (Broadcast bzw. nicht-Broadcast)
     *   Der Aufrufer muss sich um die Timeout-Karenzzeit selbst kümmern!
     *
     * Beispiel-Aufruf:
     *
     * log.low('run(): listenUDPBroadcastThread gestartet')
     *
     * while (listenUDPBroadcastRunningFlag)
     * {
     *     try
     *     {
     *         DatagramPacket packet = NetworkUtil.listenUDPBroadcast(8888, 0)
     *
     *         if (packet != null)
     *         {
     *             log.low("run(): listenUDPBroadcastThread: ${packet.getData()}")
     *         }
     *     }
     *     catch (Exception ex) {}
     * }
     *
     * log.low('run(): listenUDPBroadcastThread beendet')
     *
     * @param port Port-Nummer (int)
     * @param timeout Timeout-Wert (int)
     * @param broadcast true=Broadcast-Verbindung, false=Nicht-Broadcast-Verbindung
     * @return Datagram-Packet
     */
    static DatagramPacket listenUDP(int port, int timeout, boolean broadcast)
    {
        DatagramSocket listenerSocket = null
        DatagramPacket receivePacket = null

        try
        {
            // Angegebenen Port auf Eingangsdaten abhören:
            listenerSocket = new DatagramSocket(port, InetAddress.getByName('0.0.0.0'))
            listenerSocket.setReuseAddress(true)
            listenerSocket.setBroadcast(broadcast)
            // The timeout is in milliseconds; 0 makes receive block until a datagram arrives, and
            // a positive value ends the wait with SocketTimeoutException.
            listenerSocket.setSoTimeout(timeout)

            // Eintreffende Daten auslesen:
            byte[] receiveData = new byte[MAXMSGSIZE]
            receivePacket = new DatagramPacket(receiveData, receiveData.length)
            listenerSocket.receive(receivePacket)

            // Status ausgeben:
            println("${new Date().format('yyyy-MM-dd HH:mm:ss.SSS')}: <-- NetworkUtil.listenUDP(): message from address=${receivePacket.getAddress()}:${receivePacket.getPort()}, socket=${receivePacket.getSocketAddress()}")
        }
        catch (SocketTimeoutException ex)
        {
            // A timeout is the normal "nothing received" outcome, so it returns null without
            // logging. SocketTimeoutException and SocketException are both subclasses of
            // IOException, so their handlers must stay before the IOException handler to be
            // reached.
            receivePacket = null
        }
        catch (SocketException ex)
        {
            receivePacket = null
            println("${new Date().format('yyyy-MM-dd HH:mm:ss.SSS')}: NetworkUtil.listenUDP() - SocketException (port=${port})}")
            System.err.println("SocketException (port=${port})")
            ex.printStackTrace()
            // The sleep slows a caller that calls again in a loop while the socket cannot be
            // opened; with timeout 0 it returns at once. An interrupt during this sleep leaves the
            // method with InterruptedException instead of returning null.
            Thread.sleep(timeout)
        }
        catch (IOException ex)
        {
            println("${new Date().format('yyyy-MM-dd HH:mm:ss.SSS')}: NetworkUtil.listenUDP() - IOException}")
            receivePacket = null
            ex.printStackTrace()
        }
        catch (Exception ex)
        {
            println("${new Date().format('yyyy-MM-dd HH:mm:ss.SSS')}: NetworkUtil.listenUDP() - Exception}")
            receivePacket = null
            ex.printStackTrace()
        }
        finally
        {
            if (listenerSocket != null)
                // This close also runs after a successful receive; the returned packet keeps its
                // own buffer, so its data stays readable after the socket is gone.
                listenerSocket.close()
        }

        return receivePacket
    }

    // ----------------------------------------------------------------------------------------------------------------

    /**
     * listenUDPMulticast
     *
     * - UDP-Multicast-Eingangsdaten empfangen
     *
     * @param multicastAddress Multicast-Adresse (InetAddress)
     * @param port Port (int)
     * @param timeout Timeout-Wert (int)
     * @return DatagramPacket
     */
    static DatagramPacket listenUDPMulticast(InetAddress multicastAddress, int port, int timeout = DEFTIMEOUT)
    {
        // Opens a MulticastSocket bound to the port and joins the group so the system delivers the
        // group's datagrams to it. It then waits up to timeout milliseconds (default 60000) for
        // one datagram and returns it or null. Error handling follows listenUDP.
        MulticastSocket listenerSocket = null
        DatagramPacket receivePacket = null
        boolean joined = false

        try
        {
            listenerSocket = new MulticastSocket(port)
            listenerSocket.setReuseAddress(true)
            // Joining must come before receive, because without membership the group's traffic is
            // not delivered to the socket.
            listenerSocket.joinGroup(multicastAddress)
            joined = true
            listenerSocket.setSoTimeout(timeout)
            byte[] receiveData = new byte[MAXMSGSIZE]
            receivePacket = new DatagramPacket(receiveData, receiveData.length)
            listenerSocket.receive(receivePacket)
            println("${new Date().format('yyyy-MM-dd HH:mm:ss.SSS')}: <-- NetworkUtil.listenUDPMulticast(): message from address=${receivePacket.getAddress()}:${receivePacket.getPort()}, socket=${receivePacket.getSocketAddress()}")
        }
        catch (SocketTimeoutException ex)
        {
            receivePacket = null
        }
        catch (SocketException ex)
        {
            println("${new Date().format('yyyy-MM-dd HH:mm:ss.SSS')}: NetworkUtil.listenUDPMulticast() - SocketException}")
            receivePacket = null
            System.err.println("SocketException (port=${port})")
            ex.printStackTrace()
            Thread.sleep(timeout)
        }
        catch (IOException ex)
        {
            receivePacket = null
            ex.printStackTrace()
        }
        catch (Exception ex)
        {
            receivePacket = null
            ex.printStackTrace()
        }
        finally
        {
            if (joined)
                // leaveGroup needs the socket to be still open, so it runs before close; a group
                // that was never joined is not left, since leaveGroup would throw and skip close.
                listenerSocket.leaveGroup(multicastAddress)

            if (listenerSocket != null)
                listenerSocket.close()
        }

        return receivePacket
    }

    // ----------------------------------------------------------------------------------------------------------------

    /**
     * getMacAddresses
     *
     * - Liefert die MAC-Adressen aller IP-Adressen
     *
     * @return List < String >
     */
    static List < String > getMacAddresses()
    {
        // Collects into a Set, so a MAC shared by several IPv4 addresses of one interface, or the
        // fallback string from getMacAddress, appears only once in the returned list.
        Set < String > macAddresses = []

        // Each address adds one string; the + operator returns a new set rather than changing the
        // old one. An empty address list gives an empty result.
        getIPAddresses().each
        {
            ipAddress ->

            macAddresses = macAddresses + getMacAddress(ipAddress)
        }

        return macAddresses as List
    }

    // ----------------------------------------------------------------------------------------------------------------

    /**
     * getMacAddress
     *
     * - Liefert die MAC-Adresse für die angegebene IP-Adresse
     *
     * @param inetAddress zu verwendende InetAddress
     * @return String
     */
    static String getMacAddress(InetAddress inetAddress)
    {
        // Returned unchanged when no interface has the address, the interface reports no hardware
        // address, the address is not 6 bytes long, or any exception occurs. getByInetAddress
        // returns null when no interface owns the address; the chained call then throws and is
        // caught below.
        String macAddress = '00:00:00:00:00:00'

        try
        {
            byte[] byteMacAddress = NetworkInterface.getByInetAddress(inetAddress).getHardwareAddress()

            if (byteMacAddress?.size() == 6)
                // Formats each byte as two lowercase hex digits joined by colons. For 6 bytes the
                // pattern is "%02x:" repeated 5 times plus "%02x", so bytes 0x0A 0x1B 0x2C 0x3D
                // 0x4E 0xAF become "0a:1b:2c:3d:4e:af"; negative bytes print as their unsigned
                // value. The cast to Object[] lets each byte fill one placeholder.
                macAddress = ''.sprintf("%02x:" * (byteMacAddress.size() - 1) + "%02x", byteMacAddress as Object[])
        }
        catch (Exception ex)
        {
            ex.printStackTrace()
        }

        return macAddress
    }

    // ----------------------------------------------------------------------------------------------------------------

    /**
     * getIPAddresses
     *
     * - Liefert die IP-Adressen-Objekte aller IP-Adressen
     *
     * @return List < InetAddress >
     */
    static List < InetAddress > getIPAddresses()
    {
        // Walks every interface and every address on it, keeping only IPv4 addresses that are
        // neither loopback nor multicast; a host with only IPv6 addresses yields an empty list.
        List < InetAddress > ipAddresses = []

        NetworkInterface.getNetworkInterfaces().each
        {
            networkInterface ->

            networkInterface.getInetAddresses().each
            {
                InetAddress inetAddress ->

                if (!inetAddress.isLoopbackAddress() &&
                    !inetAddress.isMulticastAddress() &&
                    inetAddress instanceof Inet4Address)
                    // The + operator builds a new list each time; order follows the order in which
                    // the system lists interfaces and their addresses.
                    ipAddresses = ipAddresses + inetAddress
            }
        }

        return ipAddresses
    }

    // ----------------------------------------------------------------------------------------------------------------

    /**
     * getIPAddressInfos
     *
     * - Liefert die IP-Adressinformationen aller IP-Adressen
     *
     * @return List < Map >
     */
    static List < Map > getIPAddressInfos()
    {
        // Builds one map per address that passes the same filter as getIPAddresses. Each map
        // combines the address's own properties and its MAC with host-wide text that is identical
        // for every address: the interfaces file, the udev rules file and udevadm output for a
        // ttyUSB device. The files and the /dev scan are read again for each address.
        List < Map > ipAddresses = []

        NetworkInterface.getNetworkInterfaces().each
        {
            networkInterface ->

            networkInterface.getInetAddresses().each
            {
                InetAddress inetAddress ->

                if (!inetAddress.isLoopbackAddress() &&
                    !inetAddress.isMulticastAddress() &&
                    inetAddress instanceof  Inet4Address)
                {
                    // Network-Interfaces:
                    String interfacesContent = ''
                    // A missing file leaves the content empty; this method has no try block, so a
                    // read error from getText reaches the caller.
                    File interfacesFile = new File('/etc/network/interfaces')

                    if (interfacesFile?.exists())
                    {
                        interfacesContent = interfacesFile.getText()
                    }

                    // Clockwork-Rules:
                    String clockworkRulesContent = ''
                    File clockworkRulesFile = new File('/etc/udev/rules.d/clockwork.rules')

                    if (clockworkRulesFile?.exists())
                    {
                        clockworkRulesContent = clockworkRulesFile.getText()
                    }

                    // USB-Ports (es bleibt nur der Inhalt des zuletzt gefundenen Ports):
                    String usbContent = ''
                    // Each match overwrites usbContent with the device name followed by the
                    // 'inText' value of the Command result, e.g. "ttyUSB1" plus that text when
                    // ttyUSB1 is visited last; with no match the value stays empty.
                    new File('/dev').eachFileMatch(FileType.ANY, ~/ttyUSB.*/)
                    {
                        ttyUSBFile ->

                        Map commandResult = new Command("udevadm info --name=/dev/${ttyUSBFile.getName()}").execute()

                        usbContent = '' + ttyUSBFile.getName() + commandResult.get('inText')
                    }

                    // getCanonicalHostName and getHostName may do a reverse name lookup, so
                    // building the map can block on DNS. Given the filter above, 'loopbackAddress'
                    // and 'multicastAddress' are false in every map, and 'macAddresses' holds the
                    // single string from getMacAddress.
                    ipAddresses.add(['canonicalHostName'          : inetAddress?.getCanonicalHostName(),
                                     'hostAddress'                : inetAddress?.getHostAddress(),
                                     'hostName'                   : inetAddress?.getHostName(),
                                     'anyLocalAddress'            : inetAddress?.isAnyLocalAddress(),
                                     'linkLocalAddress'           : inetAddress?.isLinkLocalAddress(),
                                     'loopbackAddress'            : inetAddress?.isLoopbackAddress(),
                                     'mCGlobal'                   : inetAddress?.isMCGlobal(),
                                     'mCLinkLocal'                : inetAddress?.isMCLinkLocal(),
                                     'mCNodeLocal'                : inetAddress?.isMCNodeLocal(),
                                     'mCOrgLocal'                 : inetAddress?.isMCOrgLocal(),
                                     'mCSiteLocal'                : inetAddress?.isMCSiteLocal(),
                                     'multicastAddress'           : inetAddress?.isMulticastAddress(),
                                     'siteLocalAddress'           : inetAddress?.isSiteLocalAddress(),
                                     'toString'                   : inetAddress?.toString(),
                                     'macAddresses'               : getMacAddress(inetAddress),
                                     'networkInterfaceFileContent': interfacesContent,
                                     'clockworkRulesFileContent'  : clockworkRulesContent,
                                     'usbContent'                 : usbContent])
                }
            }
        }

        return ipAddresses
    }

    // ----------------------------------------------------------------------------------------------------------------

    /**
     * getHostname
     *
     * - Liefert den Hostnamen
     *
     * @return String
     */
    static String getHostname()
    {
        // Asks the local host's address for its name; an UnknownHostException from getLocalHost is
        // not caught here and reaches the caller.
        return InetAddress.getLocalHost().getHostName()
    }

    // ----------------------------------------------------------------------------------------------------------------

    /**
     * getNetworkInterfacesContent
     *
     * - Liefert den Inhalt des Network-Konfigurationsfiles als Zeilenwechsel-Zeile mit Hinweis <CR>
     *
     * @return String
     */
    static String getNetworkInterfacesContent()
    {
        // Reads /etc/network/interfaces line by line and appends '<CR>' after every line, the last
        // one included: lines "auto lo" and "iface lo inet loopback" give "auto lo<CR>iface lo
        // inet loopback<CR>". A missing or unreadable file gives an empty string; if reading fails
        // midway, the lines read so far are kept. withReader closes the reader in either case.
        String networkInterfacesContent = ''

        try
        {
            new File('/etc/network/interfaces').withReader
            {
                reader ->

                String line = null

                while ((line = reader.readLine()) != null)
                {
                    networkInterfacesContent += (line + '<CR>')
                }
            }
        }
        catch (Exception ex) {}

        return networkInterfacesContent
    }
}
