/*
 * Message shape shared by all parties: a KV or METADATA type, a key, a value, a target address,
 * and a status covering requests, results and control commands.
 */
package common.messages;

public interface KVMessage {

	public enum MessageType {
		KV,
		METADATA,
		UNKNOWN
	}

	public enum StatusType {
		GET,
		GET_SUCCESS,
		GET_ERROR,
		PUT,
		PUT_SUCCESS,
		PUT_UPDATE,
		DELETE_SUCCESS,
		DELETE_ERROR,
		SERVER_STOPPED,
		SERVER_WRITE_LOCK,
		SERVER_NOT_RESPONSIBLE,
		START,
		STOP,
		SHUTDOWN,
		PUT_ALL
	}

	public MessageType getMessageType();

	public String getKey();

	public String getValue();

	public StatusType getStatus();

	public String getTo();
}
