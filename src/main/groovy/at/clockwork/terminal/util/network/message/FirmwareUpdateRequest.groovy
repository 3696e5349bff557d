/*
 * Carries a target IP address and MAC address, a URL and an md5 string, all set together by the
 * single declared constructor.
 */
package at.clockwork.terminal.util.network.message

class FirmwareUpdateRequest extends AMessage {

    /**
     * The constructor overwrites these empty-string defaults, so a null argument leaves its field
     * null.
     */
    String selectedIPAddress = ""
    String selectedMACAddress = ""
    String url = ""
    String md5 = ""

    FirmwareUpdateRequest(String selectedIPAddress, String selectedMACAddress, String url, String md5) {
        this.selectedIPAddress = selectedIPAddress
        this.selectedMACAddress = selectedMACAddress
        this.url = url
        this.md5 = md5
    }
}
