package serverCommunication;

import common.messages.KVMessage;

// Answers on the connection a message came from
public interface IResponse {

	public void sendResponse(KVMessage message);
}
