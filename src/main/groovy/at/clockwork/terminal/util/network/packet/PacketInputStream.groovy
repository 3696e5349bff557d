/*
 * Reads a serialized packet for ANetworkPacket.getInstance, refusing every class that packets and
 * their messages are not made of.
 */
package at.clockwork.terminal.util.network.packet

class PacketInputStream extends ObjectInputStream {

	PacketInputStream(InputStream input) {
		super(input)
	}

	@Override
	protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
		if (!(desc.name ==~ /at\.clockwork\.terminal\.util\.network\.(message|packet)\.\w+|java\.lang\.Boolean|java\.net\.InetAddress|java\.util\.(ArrayList|HashMap|LinkedHashMap)|groovy\.lang\.GString|org\.codehaus\.groovy\.runtime\.GStringImpl|\[Ljava\.lang\.(Object|String);/)) {
			throw new InvalidClassException(desc.name, 'not a packet class')
		}
		// as super.resolveClass does; Groovy can't call that protected JDK method from here on Java 9+
		return Class.forName(desc.name, false, PacketInputStream.classLoader)
	}
}
