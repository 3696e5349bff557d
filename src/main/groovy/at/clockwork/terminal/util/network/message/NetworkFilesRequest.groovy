/*
 * Builds a message that carries the full text of Linux network configuration files for a terminal
 * to write. The constructor fills networkFilesContents with one map per file, each holding a
 * fileName and its lines, chosen from the hostname and the DHCP and LAN flags. Host files come
 * first and only when a hostname is given; after them comes at most one /etc/network/interfaces
 * entry. The other fields pass along the selected addresses, the hostname, the application server
 * and whether serialized files are removed after reconfiguring.
 */
package at.clockwork.terminal.util.network.message

class NetworkFilesRequest extends AMessage {
	String selectedIPAddress = ""
	String selectedMACAddress = ""
	List<Map> networkFilesContents = []
	String hostname = ""
	/**
	 * Groovy generates no property accessors for a field declared private, so the methods at the
	 * end of the class expose it.
	 */
	private boolean removeSerializedFiles = false
	String applicationServer = ""
	
	/**
	 * Network files request with static IP address support.
	 * @param selectedIPAddress The selected network IP address.
	 * @param selectedMACAddress The selected network MAC address.
	 * @param hostname The new hostname.
	 * @param dhcp Set to true if DHCP shall be used, false for static IP address
	 * @param lan Is a LAN (eth0) connection present?
	 * @param wlan Not used.
	 * @param staticIpAddress static ip_address
	 * @param staticNetMask static netmask
	 * @param staticGateway static gateway
	 * @param dns1 first DNS address
	 * @param dns2 second DNS address
	 * @param removeSerializedFiles Remove serialized files after reconfiguring
	 */
	public NetworkFilesRequest(String selectedIPAddress, String selectedMACAddress, String hostname, boolean dhcp, boolean lan, boolean wlan,
                                String staticIpAddress, String staticNetMask, String staticGateway, String dns1, String dns2,
								boolean removeSerializedFiles, String applicationServer) {
		this.selectedIPAddress = selectedIPAddress
		this.selectedMACAddress = selectedMACAddress
		this.hostname = hostname
		this.removeSerializedFiles = removeSerializedFiles
		this.applicationServer = applicationServer
		
		// An empty hostname skips both /etc/hosts and /etc/hostname, which leaves just the
		// interfaces entry, if any.
		if (hostname.size() > 0) {
			// Adding a map to a list appends the map as a single element and builds a new list, so
			// each file stays one entry.
			networkFilesContents = networkFilesContents + ['fileName': '/etc/hosts', 'lines': [
					'127.0.0.1\tlocalhost',
					'::1\t\tlocalhost ip6-localhost ip6-loopback',
					'ff02::1\t\tip6-allnodes',
					'ff02::2\t\tip6-allrouters',
					'',
					"127.0.1.1\t${hostname}"
				]]
			networkFilesContents = networkFilesContents + ['fileName': '/etc/hostname', 'lines': ["${hostname}"]]
		}
		// Null or empty DNS values become "" so the trim and size calls below work.
		if (!dns1) {
			dns1 = ""
		}
		if (!dns2) {
			dns2 = ""
		}
		dns1 = dns1.trim()
		dns2 = dns2.trim()
		if (dhcp && lan) {
			networkFilesContents = networkFilesContents + ['fileName': '/etc/network/interfaces', 'lines': [
					'# interfaces(5) file used by ifup(8) and ifdown(8)',
					'',
					'# Please note that this file is written to be used with dhcpcd',
					"# For static IP, consult /etc/dhcpcd.conf and 'man dhcpcd.conf'",
					'',
					'# Include files from /etc/network/interfaces.d:',
					'source-directory /etc/network/interfaces.d',
					'',
					'auto lo',
					'iface lo inet loopback',
					'',
					'auto eth0',
					'iface eth0 inet dhcp',
					'',
					'auto eth0:1',
					'iface eth0:1 inet static',
					"\taddress ${staticIpAddress}",
					"\tnetmask ${staticNetMask}",
					"\tgateway ${staticGateway}",
					'',
					"${(dns1.size() > 0 || dns2.size() > 0) ? ('dns-nameservers ' + dns1 + ' ' + dns2) : ''}",
					'',
					'allow-hotplug wlan0',
					'iface wlan0 inet manual',
					'\twpa-conf /etc/wpa_supplicant/wpa_supplicant.conf',
					'',
					'allow-hotplug wlan1',
					'iface wlan1 inet manual',
					'\twpa-conf /etc/wpa_supplicant/wpa_supplicant.conf'
				]]
		} else if(dhcp) {
			networkFilesContents = networkFilesContents + ['fileName': '/etc/network/interfaces', 'lines': [
					'# interfaces(5) file used by ifup(8) and ifdown(8)',
					'',
					'# Please note that this file is written to be used with dhcpcd',
					"# For static IP, consult /etc/dhcpcd.conf and 'man dhcpcd.conf'",
					'',
					'# Include files from /etc/network/interfaces.d:',
					'source-directory /etc/network/interfaces.d',
					'',
					'auto lo',
					'iface lo inet loopback',
					'',
					'auto eth0',
					'iface eth0 inet dhcp',
					'',
					"${(dns1.size() > 0 || dns2.size() > 0) ? ('dns-nameservers ' + dns1 + ' ' + dns2) : ''}",
					'',
					'allow-hotplug wlan0',
					'iface wlan0 inet manual',
					'\twpa-conf /etc/wpa_supplicant/wpa_supplicant.conf',
					'',
					'allow-hotplug wlan1',
					'iface wlan1 inet manual',
					'\twpa-conf /etc/wpa_supplicant/wpa_supplicant.conf'
				]]
		} else if(lan) {
			networkFilesContents = networkFilesContents + ['fileName': '/etc/network/interfaces', 'lines': [
					'# interfaces(5) file used by ifup(8) and ifdown(8)',
					'',
					'# Please note that this file is written to be used with dhcpcd',
					"# For static IP, consult /etc/dhcpcd.conf and 'man dhcpcd.conf'",
					'',
					'# Include files from /etc/network/interfaces.d:',
					'source-directory /etc/network/interfaces.d',
					'',
					'auto lo',
					'iface lo inet loopback',
					'',
					'auto eth0',
					'iface eth0 inet static',
					"\taddress ${staticIpAddress}",
					"\tnetmask ${staticNetMask}",
					"\tgateway ${staticGateway}",
					'',
					"${(dns1.size() > 0 || dns2.size() > 0) ? ('dns-nameservers ' + dns1 + ' ' + dns2) : ''}",
					'',
					'allow-hotplug wlan0',
					'iface wlan0 inet manual',
					'\twpa-conf /etc/wpa_supplicant/wpa_supplicant.conf',
					'',
					'allow-hotplug wlan1',
					'iface wlan1 inet manual',
					'\twpa-conf /etc/wpa_supplicant/wpa_supplicant.conf'
				]]
		}
	}
	
	/**
	 * Both a get and an is accessor return the same flag, so lookups using either boolean naming
	 * style find it.
	 */
	boolean getRemoveSerializedFiles() {
		return removeSerializedFiles
	}
	
	boolean isRemoveSerializedFiles() {
		return removeSerializedFiles
	}
	
	void setRemoveSerializedFiles(boolean removeSerializedFiles) {
		this.removeSerializedFiles = removeSerializedFiles
	}
}
