/*
 * Has no fields, so a receiver can only act on its type.
 */
package at.clockwork.terminal.util.network.message

class DiscoverRequest extends AMessage {

    DiscoverRequest() {}
}
