package clientCommunication;

import common.messages.KVMessage;

import java.io.IOException;

/**
 * A connection to a server that carries KVMessages both ways.
 */
public interface ICommunication {

	// Connects to the server
	public void run() throws IOException;

	public void sendMessage(KVMessage message) throws IOException;

	// Blocks for the next message; throws when the connection is closed
	public KVMessage receiveMessage() throws IOException;

	public void disconnect();
}
