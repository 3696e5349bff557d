package at.clockwork.terminal.util.network.packet

import at.clockwork.terminal.util.network.message.AMessage

import java.security.MessageDigest

/**
 * A network packet.
 */
abstract class ANetworkPacket implements Serializable, Comparable<ANetworkPacket> {
	InetAddress senderInetAddress
	int senderPort
	String clientMacAddress = ""
	AMessage message
	long timestamp
	long random
	
	@Override
	int compareTo(ANetworkPacket o) {
		println 'compareTo'
		if (timestamp == o.timestamp && random == o.random) {
			return 0
		} else if (timestamp == o.timestamp) {
			return random <=> o.random
		} else if (timestamp > o.timestamp) {
			return 1
		} else {
			return -1
		}
	}
	
	/**
	 * Serialize the packet.
	 * First byte: version
	 * Second and third byte: data size, followed by the data and its checksum
	 */
	byte[] getBytes() {
		final byte VERSION = 1
		
		ByteArrayOutputStream bo = new ByteArrayOutputStream()
		ObjectOutputStream so = new ObjectOutputStream(bo)
		so.writeObject(this)
		byte[] data = bo.toByteArray()
		byte[] checksum = getChecksum(data)
		int dataSize = data.size()
		byte[] out = new byte[1 + 2 + dataSize + checksum.size()]
		out[0] = VERSION
		out[1] = (byte)((dataSize & 0xff00) >> 8)
		out[2] = (byte)(dataSize & 0x00ff)
		System.arraycopy(data, 0, out, 3, data.size())
		System.arraycopy(checksum, 0, out, 3 + data.size(), checksum.size())
		
		return out
	}

	/**
	 * Deserialize the packet.
	 * @return null if input does not contain a serialized packet
	 */
	static def getInstance(byte... inputValue) {
		if (inputValue.size() < 3) {
			println 'return null(1)'
			return null
		}
		// the first byte holds the version and is ignored here
		// get data size
		try {
			int sizeHigh = inputValue[1]
			if (sizeHigh < 0) {
				sizeHigh = 256 + sizeHigh
			}
			int sizeLow = inputValue[2]
			if (sizeLow < 0) {
				sizeLow = 256 + sizeLow
			}
			int dataSize = (sizeHigh << 8) + sizeLow
			if (inputValue.size() < 3 + dataSize) {
				println "return null(2): b.size()=${inputValue.size()}, 3+dataSize=${3+dataSize}"
				return null
			}
			byte[] data = new byte[dataSize]
			System.arraycopy(inputValue, 3, data, 0, dataSize)
			int checksumSize = inputValue.size() - 3 - dataSize
			if (checksumSize <= 0) {
				println 'return null(3)'
				return null
			}
			byte[] checksum = new byte[checksumSize]
			System.arraycopy(inputValue, 3 + dataSize, checksum, 0, checksumSize)
			byte[] compareChecksum = getChecksum(data)
			if (!Arrays.equals(checksum, compareChecksum)) {
				println 'return null(4)'
				return null
			}
			ByteArrayInputStream bi = new ByteArrayInputStream(data)
			ObjectInputStream si = new PacketInputStream(bi)
			def obj = si.readObject()
			return obj
		} catch (Exception e) {
			//ignore un-serialization issue
			e.printStackTrace()
		}
		println 'return null(5)'
		return null
	}

	/**
	 * Calculate checksum of the byte array using MD5 algorithm.
	 * @param data
	 * @return empty byte array in case of empty input data
	 */
	static byte[] getChecksum(byte... data) {
		if (!data) {
			return new byte[0]
		}
		MessageDigest md = MessageDigest.getInstance("MD5")
		md.update(data, 0, data.size())
		return md.digest()
	}
}
