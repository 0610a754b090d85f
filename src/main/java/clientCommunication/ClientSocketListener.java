/*
 * Callback for a client connection that receives incoming messages and changes in connection
 * status.
 */
package clientCommunication;

import common.messages.KVMessage;

public interface ClientSocketListener {

	public enum SocketStatus {
		CONNECTED,
		DISCONNECTED,
		CONNECTION_LOST
	}

	public void handleNewMessage(KVMessage message);

	public void handleStatus(SocketStatus status);
}
