package at.clockwork.terminal.util.network.message

/**
 * Reply type with no fields beyond AMessage; its class alone marks the answer.
 */
class NetworkFilesResponse extends AMessage {
}
