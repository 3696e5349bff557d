package at.clockwork

import org.junit.After
import org.junit.Test

/**
 * Runs the runner as its users do, in its own process. The server and client roles run on two test
 * hosts: network namespaces (needs root and iproute2) joined by a veth pair with 198.51.100.x
 * addresses and with routes only for broadcast and multicast, so nothing leaves them.
 */
class ClockworkTerminalNetworkRunnerTest {
    static final String SERVER = 'cwtest-server'
    static final String CLIENT = 'cwtest-client'

    List<Process> processes = []

    static void ip(String args) {
        assert "ip $args".execute().waitFor() == 0 : "ip $args"
    }

    static void makeTestHosts() {
        removeTestHosts()
        ip "netns add $SERVER"
        ip "netns add $CLIENT"
        ip "link add cwtest0 netns $SERVER type veth peer name cwtest1 netns $CLIENT"
        [[SERVER, 'cwtest0', '198.51.100.1'], [CLIENT, 'cwtest1', '198.51.100.2']].each { String ns, String dev, String address ->
            ip "-n $ns addr add $address/24 dev $dev"
            ip "-n $ns link set $dev up"
            ip "-n $ns route add 224.0.0.0/4 dev $dev"
            ip "-n $ns route add 255.255.255.255 dev $dev"
        }
        // a second address, from which the client answers too
        ip "-n $CLIENT addr add 198.51.100.3/24 dev cwtest1"
    }

    static void removeTestHosts() {
        [SERVER, CLIENT].each { "ip netns del $it".execute().waitFor() }
    }

    /**
     * starts the runner in the namespace (none: on this host) and collects its output
     */
    StringBuffer run(String ns, List<String> properties, String... args) {
        List<String> command = (ns ? ['ip', 'netns', 'exec', ns] : []) +
                [System.getProperty('java.home') + '/bin/java', '-cp', System.getProperty('java.class.path')] +
                properties + ClockworkTerminalNetworkRunner.name + (args as List)
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start()
        processes << process
        StringBuffer out = new StringBuffer()
        process.consumeProcessOutput(out, out)
        return out
    }

    static boolean waitFor(StringBuffer out, String text, long millis = 30000) {
        long end = System.currentTimeMillis() + millis
        while (!out.toString().contains(text) && System.currentTimeMillis() < end) {
            Thread.sleep(200)
        }
        return out.toString().contains(text)
    }

    StringBuffer startClient() {
        makeTestHosts()
        StringBuffer client = run(CLIENT, [], 'client')
        assert waitFor(client, 'UDPNetworkClientThread(')
        Thread.sleep(1000)
        return client
    }

    @After
    void stop() {
        processes*.destroy()
        processes*.waitFor()
        removeTestHosts()
    }

    @Test
    void missingOrUnknownRolePrintsInterfacesAndUsage() {
        [[], ['bogus']].each { List<String> args ->
            StringBuffer out = run(null, [], args as String[])
            assert processes.last().waitFor() == 251
            assert out.contains('networkInterface: lo')
            assert out.contains(ClockworkTerminalNetworkRunner.USAGE)
        }
    }

    @Test
    void discoverServerGetsClientsAnswerByMulticast() {
        StringBuffer client = startClient()
        StringBuffer server = run(SERVER, [], 'discoverServer')

        // each answer leaves from the address it names, the second address too
        assert waitFor(server, 'listenUDPMulticast(): message from address=/198.51.100.3')
        assert waitFor(server, 'listenUDP(): message from address=/198.51.100.3:20622')
        assert waitFor(server, '--- DiscoverResponse')
        assert server.contains('198.51.100.2')
        assert !server.contains('Exception') && !client.contains('Exception')
    }

    @Test
    void heartbeatServerGetsUnicastResponses() {
        StringBuffer client = startClient()
        StringBuffer server = run(SERVER, ['-DheartbeatServer.udpAddress=198.51.100.2'], 'heartbeatServer')

        // the client's UDP thread answers from the UDP response port
        assert waitFor(server, 'message from address=/198.51.100.3:20626')
        assert waitFor(server, '--- HeartbeatResponse')
        assert !server.contains('Exception') && !client.contains('Exception')
    }

    @Test
    void networkFilesServerGetsAnswerAndClientKeepsListening() {
        StringBuffer client = startClient()
        StringBuffer server = run(SERVER, ['-DnetworkFilesServer.udpAddress=198.51.100.2'], 'networkFilesServer')

        assert waitFor(server, '--- NACK')
        assert client.contains('listenUDPMulticast(): message from address=/198.51.100.1')
        assert client.contains('listenUDP(): message from address=/198.51.100.1:20625')
        assert !client.contains('Exception')
    }
}
