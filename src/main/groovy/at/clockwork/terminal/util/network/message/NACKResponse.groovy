/*
 * Has no fields, so its class alone is its whole content.
 */
package at.clockwork.terminal.util.network.message

class NACKResponse extends AMessage {

    NACKResponse() {}
}
