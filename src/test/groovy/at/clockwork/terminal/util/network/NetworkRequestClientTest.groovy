/*
 * Drives NetworkRequestClient.getResponse with firmware-update and network-files requests built by
 * the real server classes, then checks the written files and the ordered sudo commands it logged.
 * Before each test the sudo log and update jar are deleted, and the client's network files folder
 * becomes a temporary folder. Requests name this machine's first IP address and its MAC; changing
 * either one must give a NACK and leave no sudo call.
 */
package at.clockwork.terminal.util.network

import at.clockwork.terminal.util.network.message.FirmwareUpdateRequest
import at.clockwork.terminal.util.network.message.NACKResponse
import at.clockwork.terminal.util.network.message.NetworkFilesRequest
import at.clockwork.terminal.util.network.message.NetworkFilesResponse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

import java.security.MessageDigest

/**
 * The client's critical actions, through getResponse as its threads call it; sudo is the stand-in
 * in stubs/, which logs to CLOCKWORK_SUDO_LOG (set by the pom).
 */
class NetworkRequestClientTest {
    static final String UPDATE_FILE = '/var/lib/clockwork/update/clockworkTerminal.jar'

    @Rule
    public TemporaryFolder folder = new TemporaryFolder()

    /**
     * A missing CLOCKWORK_SUDO_LOG makes new File(null) throw, so no test of this class can even
     * be constructed.
     */
    File sudoLog = new File(System.getenv('CLOCKWORK_SUDO_LOG'))
    /**
     * The first local address and its MAC make the requests target this device.
     */
    String ip = NetworkUtil.getIPAddresses()[0].hostAddress
    String mac = NetworkUtil.getMacAddress(NetworkUtil.getIPAddresses()[0])
    NetworkRequestClient client = new NetworkRequestClient()

    @Before
    void clearSudoLog() {
        // Deleting both files first means each test only sees the sudo calls and update jar that
        // it caused itself.
        sudoLog.delete()
        new File(UPDATE_FILE).delete()
        client.networkFilesFolder = folder.root.path
    }

    List<String> sudoCalls() {
        // An empty list means no sudo command ran, for example when a request was rejected.
        return sudoLog.exists() ? sudoLog.readLines() : []
    }

    FirmwareUpdateRequest firmwareUpdate(String ip, String mac, String md5) {
        // The payload is a file: URI to a temporary jar holding 'new firmware'; the md5 is passed
        // through unchecked so tests can send a mismatch.
        File jar = folder.newFile('new.jar')
        jar.text = 'new firmware'
        return new FirmwareUpdateServer(selectedIPAddress: ip, selectedMACAddress: mac, url: jar.toURI().toString(), md5: md5).request
    }

    NetworkFilesRequest networkFiles(String ip, String mac, String hostname) {
        NetworkFilesRequest request = new NetworkFilesServer(selectedIPAddress: ip, selectedMACAddress: mac, hostname: hostname, dhcp: true).request
        // never the real /etc files
        request.networkFilesContents = request.networkFilesContents.collect {
            // Only the base name is kept, so every target file lands directly in the temporary
            // root.
            [fileName: new File(folder.root, new File((String) it.fileName).name).path, lines: it.lines]
        }
        return request
    }

    @Test
    void firmwareUpdateWithMatchingMD5IsDownloadedAndReboots() {
        String md5 = MessageDigest.getInstance('MD5').digest('new firmware'.bytes).encodeHex().toString()

        // The upper-cased MAC and MD5 must still be accepted, so the client compares them
        // regardless of case.
        client.getResponse(firmwareUpdate(ip, mac.toUpperCase(), md5.toUpperCase()))

        assert new File(UPDATE_FILE).text == 'new firmware'
        assert sudoCalls() == ['mount -oremount,rw /', 'mount -oremount,ro /', 'reboot']
    }

    @Test
    void firmwareUpdateWithWrongMD5IsDeletedWithoutReboot() {
        // Thirty-two characters has the length of a hex MD5 but does not match the content, so the
        // download is removed and no reboot follows.
        client.getResponse(firmwareUpdate(ip, mac, '0' * 32))

        assert !new File(UPDATE_FILE).exists()
        assert sudoCalls() == ['mount -oremount,rw /', 'mount -oremount,ro /']
    }

    @Test
    void requestsForAnotherDeviceGetNACK() {
        assert new NetworkRequestClient().getResponse(firmwareUpdate('198.51.100.99', mac, '')) instanceof NACKResponse
        assert new NetworkRequestClient().getResponse(networkFiles(ip, '02:00:00:00:00:99', 'terminal1')) instanceof NACKResponse
        assert sudoCalls() == []
    }

    @Test
    void networkFilesAreWrittenAndTheDeviceRestarts() {
        NetworkFilesRequest request = networkFiles(ip, mac, 'terminal1')

        assert client.getResponse(request) instanceof NetworkFilesResponse

        // The request built by NetworkFilesServer carries three files, and each must now hold
        // exactly its lines.
        assert request.networkFilesContents.size() == 3
        request.networkFilesContents.each {
            assert new File((String) it.fileName).readLines() == it.lines*.toString()
        }
        // The root filesystem goes read-write before the hostname and interface changes and
        // read-only again before the reboot.
        assert sudoCalls() == ['mount -oremount,rw /', 'hostname terminal1', 'ifdown eth0', 'ifdown eth0:1',
                               'ifup eth0', 'ifup eth0:1', 'mount -oremount,ro /', 'reboot']
    }

    @Test
    void fileOutsideTheFolderIsNotWrittenAndTheDeviceComesBackOnline() {
        // The files are placed in the temporary root, one level above this 'etc' folder, so they
        // lie outside it; the empty hostname means no hostname call.
        client.networkFilesFolder = folder.newFolder('etc').path
        NetworkFilesRequest request = networkFiles(ip, mac, '')

        assert client.getResponse(request) instanceof NACKResponse

        assert !new File((String) request.networkFilesContents[0].fileName).exists()
        assert sudoCalls() == ['mount -oremount,rw /', 'ifdown eth0', 'ifdown eth0:1', 'ifup eth0', 'ifup eth0:1', 'mount -oremount,ro /']
    }

    @Test
    void invalidHostnameGivesNoAnswerAndUnlocks() {
        // A hostname with a space gets no answer, yet the critical-action lock is cleared and
        // nothing is run or written.
        assert client.getResponse(networkFiles(ip, mac, 'bad host')) == null

        assert client.noCriticalActionUntilTimestamp == 0
        assert sudoCalls() == []
        assert folder.root.list().length == 0
    }
}
