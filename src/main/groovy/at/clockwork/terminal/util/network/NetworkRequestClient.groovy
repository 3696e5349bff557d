/*
 * Answers network messages for a terminal device. Discovery and heartbeat requests get host,
 * address and MAC details back. Network-file and firmware-update requests rewrite the device's
 * configuration or software and then reboot it. getResponse picks a branch by the request's class.
 * Both critical branches first check that the request names one of this device's IP addresses and
 * then one of its MAC addresses, and they share a timestamp lock that turns away a further
 * critical request for 10 or 120 seconds. If a critical branch throws, it clears the lock, and if
 * root was already remounted read-write it puts it back to read-only and answers NACK.
 */
package at.clockwork.terminal.util.network

import at.clockwork.ClockworkTerminalNetworkRunner
import at.clockwork.terminal.util.network.message.AMessage
import at.clockwork.terminal.util.network.message.DiscoverRequest
import at.clockwork.terminal.util.network.message.DiscoverResponse
import at.clockwork.terminal.util.network.message.FirmwareUpdateRequest
import at.clockwork.terminal.util.network.message.HeartbeatRequest
import at.clockwork.terminal.util.network.message.HeartbeatResponse
import at.clockwork.terminal.util.network.message.NACKResponse
import at.clockwork.terminal.util.network.message.NetworkFilesRequest
import at.clockwork.terminal.util.network.message.NetworkFilesResponse
import at.clockwork.utility.Command
import at.clockwork.utility.ToolsService

import groovy.io.FileType

import java.io.File
import java.io.IOException
import java.net.URI
import java.nio.file.DirectoryNotEmptyException
import java.nio.file.Files
import java.nio.file.NoSuchFileException
import java.nio.file.Paths

class NetworkRequestClient extends ANetworkClient implements INetworkClient {
	
	/**
	 * Epoch milliseconds before which critical requests are refused, with 0 meaning no lock. It is
	 * set when a critical request is accepted and reset to 0 when one throws.
	 */
	long noCriticalActionUntilTimestamp = 0
	
	/**
	 * folder that network files requests may write into
	 */
	String networkFilesFolder = '/etc'

	/**
	 * Sets portOffset and timeout, which the superclass declares, before any request is handled.
	 */
	public NetworkRequestClient() {
		
		portOffset = 0
		timeout = 10 * 1000
	}
	
	/**
	 * Groovy's switch matches a Class case when the request is an instance of it. Any other type,
	 * and any critical request refused by the lock, returns null.
	 */
	@Override
	public AMessage getResponse(AMessage request) {

		AMessage response = null
		// Lets the catch blocks restore read-only root and answer NACK only when the remount step
		// has already run.
		boolean rootRemountedRW = false
		
		switch (request) {
		
			case DiscoverRequest:
				DiscoverResponse discoverResponse = new DiscoverResponse()
				discoverResponse.setClientHostname(NetworkUtil.getHostname())
				discoverResponse.setClientAddresses(NetworkUtil.getIPAddressInfos())
				discoverResponse.setClientMacAddresses(NetworkUtil.getMacAddresses())
				// Joins OS name, OS version, architecture and Java version with slashes.
				discoverResponse.setOsVersion(System.getProperty("os.name") + '/' + System.getProperty("os.version") + '/' + System.getProperty("os.arch") + '/' + System.getProperty("java.version"))
				discoverResponse.setTerminalApplicationVersion("beta")
				discoverResponse.setDiscoveryApplicationVersion(ClockworkTerminalNetworkRunner.APPVERSION)
				discoverResponse.setNetworkInterfacesContent(NetworkUtil.getNetworkInterfacesContent())
				response = discoverResponse
				break
		
			case HeartbeatRequest:
				HeartbeatResponse heartbeatResponse = new HeartbeatResponse()
				heartbeatResponse.setClientAddresses(NetworkUtil.getIPAddressInfos())
				response = heartbeatResponse
				break
			
			case NetworkFilesRequest:
				// Example: a request accepted at time T sets the lock to T+10000. Another critical
				// request at T+4000 sees the lock still in the future, logs, and leaves with
				// response still null.
				if ((noCriticalActionUntilTimestamp > 0) && (noCriticalActionUntilTimestamp > new Date().getTime())) {
					println (new Date().format("yyyy-MM-dd HH:mm:ss.SSS") + ": critical action within timeout!")
					break
				}
				
				noCriticalActionUntilTimestamp = new Date().getTime() + 10 * 1000
				println (new Date().format("yyyy-MM-dd HH:mm:ss.SSS") + ": NetworkRequestClient.getResponse() - case NetworkFilesRequest: noCriticalActionUntilTimestamp=" + noCriticalActionUntilTimestamp + ", now=" + new Date().getTime())

				Boolean rightDevice
				String applicationServer
				
				try {
					rightDevice = false
					String hostname = ((NetworkFilesRequest) request).hostname
					
					String selectedIPAddress = ((NetworkFilesRequest) request).getSelectedIPAddress()
					// The return inside each only ends the closure for one address, so the loop
					// goes on. Nothing resets rightDevice to false inside the loop, so a single
					// match is enough.
					NetworkUtil.getIPAddresses().each {
						if (selectedIPAddress.equalsIgnoreCase(it.getHostAddress())) {
							rightDevice = true
							println (new Date().format("yyyy-MM-dd HH:mm:ss.SSS") + ": IP-address " + ((NetworkFilesRequest) request).getSelectedIPAddress() + " is OK")
							return
						}	
					}
					
					if (rightDevice) {
						// Starts again from false, so the MAC address must match as well as the IP
						// address.
						rightDevice = false
						String selectedMACAddress = ((NetworkFilesRequest) request).getSelectedMACAddress()
						NetworkUtil.getMacAddresses().each {
							if (selectedMACAddress.equalsIgnoreCase(it)) {
								rightDevice = true
								println (new Date().format("yyyy-MM-dd HH:mm:ss.SSS") + ": MAC-address " + ((NetworkFilesRequest) request).getSelectedMACAddress() + " is OK")
								return
							}
						}
					}
					
					if (rightDevice) {
						
						// An empty hostname skips both the check and the hostname command. An
						// invalid one throws before root is remounted, so the catch clears the
						// lock but leaves response null.
						if (hostname.size() > 0 && !isValidHostname(hostname))
							throw new IllegalArgumentException("invalid hostname: " + hostname)
						
						println "vor Command()"
						new Command('sudo mount -oremount,rw /').execute()
						rootRemountedRW = true
						println "nach Command()"
	
						if (hostname.size() > 0)
							new Command('sudo hostname ' + hostname).execute()		
	
						// The interfaces stay down while their configuration files are rewritten
						// and come back up at the end.
						new Command('sudo ifdown eth0').execute()
						new Command('sudo ifdown eth0:1').execute()
						
						((NetworkFilesRequest) request).getNetworkFilesContents().each { networkFileContent ->
							println (new Date().format("yyyy-MM-dd HH:mm:ss.SSS") + ": filename=" + networkFileContent['fileName'])
							String filename = networkFileContent['fileName']
							// Normalizing first folds away '..', so '/etc/../tmp/x' becomes
							// '/tmp/x' and is rejected. Path.startsWith compares whole path
							// elements, so '/etcx/a' is also rejected while '/etc/hosts' passes.
							if (!Paths.get(filename).normalize().startsWith(networkFilesFolder))
								throw new IllegalArgumentException("file outside " + networkFilesFolder + ": " + filename)
							// withWriter replaces the file's contents and closes the writer once
							// all lines are written.
							new File(filename).withWriter{ out ->
								networkFileContent['lines'].each { line ->
									println ('    ' + line)
									out.println(line)
								}
							}
						}
						
						/*
						 * remove all serialize files from directory when wanted
						 */
						boolean removeSerializedFiles = ((NetworkFilesRequest) request).getRemoveSerializedFiles()
						if (removeSerializedFiles == true) {
							// Groovy matches the regex against the whole file name, so only files
							// whose names begin with "Serialize" are deleted.
							new File('/var/lib/clockwork').eachFileMatch (FileType.FILES, ~/Serialize.*/) { serializedFile ->
								serializedFile.delete()
							}
						}
						
						/*
						 * if applicationServer is available, write value of given variable to file
						 */
						applicationServer = ((NetworkFilesRequest) request).getApplicationServer()
						// A null or empty value writes nothing and leaves any existing file as it
						// is.
						if ((applicationServer) && (applicationServer.size() > 0)) {
							new File('/var/lib/clockwork/applicationServer').withWriter{ out ->
								out.writeLine(applicationServer)
							}
						}
						
						new Command('sudo ifup eth0').execute()
						new Command('sudo ifup eth0:1').execute()
						// Root goes back to read-only only after the interfaces are up again, just
						// before the reboot.
						new Command('sudo mount -oremount,ro /').execute()

						// Waits two seconds and then runs reboot. The response object is built
						// only after that command returns.
						Thread.sleep(2000)
						new Command('sudo reboot').execute()
						
						response = new NetworkFilesResponse()
						
					} else {
						println (new Date().format("yyyy-MM-dd HH:mm:ss.SSS") + ": IP-address " + ((NetworkFilesRequest) request).getSelectedIPAddress() + " or MAC-address " + ((NetworkFilesRequest) request).getSelectedMACAddress() + " is NOT OK")
						response = new NACKResponse()
					}

				} catch (java.lang.Exception e) {
					/*
					 * unlock critical action method
					 */
					noCriticalActionUntilTimestamp = 0

					/*
					 * bring the device back online with a read-only root and answer NACK
					 */
					if (rootRemountedRW) {
						// Reached after the remount when a file path is outside the folder, a
						// write fails or a later command throws. The device comes back online
						// before the NACK.
						new Command('sudo ifup eth0').execute()
						new Command('sudo ifup eth0:1').execute()
						new Command('sudo mount -oremount,ro /').execute()
						response = new NACKResponse()
					}

					e.printStackTrace()
				}				

				break
				
			case FirmwareUpdateRequest:
				if ((noCriticalActionUntilTimestamp > 0) && (noCriticalActionUntilTimestamp > new Date().getTime())) {
					println (new Date().format("yyyy-MM-dd HH:mm:ss.SSS") + ": critical action within timeout!")
					break
				}
				
				// A firmware download gets a longer lock of 120 seconds than a file rewrite.
				noCriticalActionUntilTimestamp = new Date().getTime() + 120 * 1000
				println (new Date().format("yyyy-MM-dd HH:mm:ss.SSS") + ": NetworkRequestClient.getResponse() - case FirmwareUpdateRequest: noCriticalActionUntilTimestamp=" + noCriticalActionUntilTimestamp + ", now=" + new Date().getTime())

				try {
					Boolean rightDevice = false
					
					String selectedIPAddress = ((FirmwareUpdateRequest) request).getSelectedIPAddress()
					String selectedMACAddress = ((FirmwareUpdateRequest) request).getSelectedMACAddress()
					// The download URL and the MD5 checksum that the downloaded file is expected
					// to have.
					String url = ((FirmwareUpdateRequest) request).getUrl()
					String urlMD5 = ((FirmwareUpdateRequest) request).getMd5()
					
					/*
					 * start update procedure
					 */
					NetworkUtil.getIPAddresses().each {
						if (selectedIPAddress.equalsIgnoreCase(it.getHostAddress())) {
							rightDevice = true
							println (new Date().format("yyyy-MM-dd HH:mm:ss.SSS") + ": IP-address " + ((FirmwareUpdateRequest) request).getSelectedIPAddress() + " is OK")
							return
						}	
					}
					
					if (rightDevice) {
						rightDevice = false
						NetworkUtil.getMacAddresses().each {
							if (selectedMACAddress.equalsIgnoreCase(it)) {
								rightDevice = true
								println (new Date().format("yyyy-MM-dd HH:mm:ss.SSS") + ": MAC-address " + ((FirmwareUpdateRequest) request).getSelectedMACAddress() + " is OK")
								return
							}
						}
					}
					
					if (rightDevice) {
						
						new Command('sudo mount -oremount,rw /').execute()
						rootRemountedRW = true
						// The download target lies on the root filesystem, which is why root is
						// remounted read-write first.
						String filename = '/var/lib/clockwork/update/clockworkTerminal.jar'
						
						/*
						 * Download new jar
						 */
						ToolsService.copyUrlToFile(url, filename)

						/*
						 * check md5
						 */
						String fileMD5 = ToolsService.getMD5FromFile(filename)
						
						println (new Date().format("yyyy-MM-dd HH:mm:ss.SSS") + ": urlMD5=" + urlMD5 + ", fileMD5=" + fileMD5)
						// Compares the checksums without regard to case, so upper- and lower-case
						// hex digits of the same digest match.
						if (fileMD5.equalsIgnoreCase(urlMD5)) {

							new Command('sudo mount -oremount,ro /').execute()
							
							/*
							 * reboot because md5 matched
							 */
							Thread.sleep(2000)
							new Command('sudo reboot').execute()
							response = new NetworkFilesResponse()
							
						} else {
							// try remove file
							try {
								println (new Date().format("yyyy-MM-dd HH:mm:ss.SSS") + ": MD5 stimmt nicht ueberein!")
								Files.delete(Paths.get(URI.create("file://" + filename)))
							} catch (NoSuchFileException x) {
								System.err.format("%s: no such" + " file or directory%n", filename)
							} catch (DirectoryNotEmptyException x) {
								System.err.format("%s not empty%n", filename)
							} catch (IOException x) {
								// File permission problems are caught here.
								System.err.println(x)
							}
							
							// After a mismatch, root is set back to read-only whether or not the
							// delete worked, and the sender gets NACK.
							new Command('sudo mount -oremount,ro /').execute()
							response = new NACKResponse()

						}
					} else {
						println (new Date().format("yyyy-MM-dd HH:mm:ss.SSS") + ": IP-address " + ((FirmwareUpdateRequest) request).getSelectedIPAddress() + " or MAC-address " + ((FirmwareUpdateRequest) request).getSelectedMACAddress() + " is NOT OK")
						response = new NACKResponse()
					}

				} catch (java.lang.Exception e) {
					/*
					 * unlock critical action method
					 */
					noCriticalActionUntilTimestamp = 0

					/*
					 * remount the root read-only again and answer NACK
					 */
					if (rootRemountedRW) {
						// Unlike the file branch, this one only remounts read-only, because no
						// network interface was taken down here.
						new Command('sudo mount -oremount,ro /').execute()
						response = new NACKResponse()
					}

					e.printStackTrace()
				}				
				break
		
		}
		
		return response			
		
	}
	
	/**
	 * The string must fit in 253 characters and match as a whole. Labels begin and end with a
	 * letter or digit, may hold '-' or '_' between, are joined by dots, and may end with one
	 * trailing dot. Example: "term-01.local" passes, while "-term" and "a..b" fail.
	 */
	private static boolean isValidHostname(String name) {
		return name.length() <= 253 && (name ==~ /[A-Za-z0-9]([A-Za-z0-9_-]*[A-Za-z0-9])?(\.[A-Za-z0-9]([A-Za-z0-9_-]*[A-Za-z0-9])?)*\.?/)
	}
		
}
