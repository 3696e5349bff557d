/*
 * Serializable base type that every message class shown here extends.
 */
package at.clockwork.terminal.util.network.message

abstract class AMessage implements Serializable {
    AMessage() {
    }
}
