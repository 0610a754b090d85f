/*
 * Receives a message from a connection plus a handle to answer it.
 */
package serverCommunication;

import common.messages.KVMessage;

public interface CommunicationListener {

	public void notifyMessage(KVMessage message, IResponse response);
}
