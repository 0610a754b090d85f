/*
 * JAXB-bindable implementation of KVMessage. Field access binds every private field as XML
 * content, from included, without needing getters. JAXB uses the no-argument constructor when
 * unmarshalling.
 */
package infrastructure;

import common.messages.KVMessage;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The message exchanged between the ECS, the servers and callers; MarshallerKvMessage carries
 * every field as XML.
 */
@XmlRootElement(name = "kvMessage")
@XmlAccessorType(XmlAccessType.FIELD)
public class KVMessageImp implements KVMessage {
	private MessageType type;
	private String key;
	private String value;
	private StatusType status;
	/**
	 * Sender label. It has a setter but no getter, so it is visible only through toString and the
	 * XML.
	 */
	private String from;
	private String to;

	public KVMessageImp() {
	}

	public KVMessageImp(MessageType type, String value) {
		this.type = type;
		this.value = value;
	}

	public KVMessageImp(MessageType type, StatusType status) {
		this.type = type;
		this.status = status;
	}

	public KVMessageImp(MessageType type, String value, String key, StatusType status) {
		// Arguments come value before key. The metadata messages in the tests put the server list
		// in value and the bounds in key.
		this(type, value);
		this.key = key;
		this.status = status;
	}

	@Override
	public MessageType getMessageType() {
		return type;
	}

	@Override
	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	@Override
	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public StatusType getStatus() {
		return status;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	@Override
	public String getTo() {
		return to;
	}

	public void setTo(String to) {
		this.to = to;
	}

	@Override
	public String toString() {
		return String.format("[type=%s, status=%s, key=%s, value=%s, from=%s, to=%s]",
				type, status, key, value, from, to);
	}
}
