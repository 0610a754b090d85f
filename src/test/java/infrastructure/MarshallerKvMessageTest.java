/*
 * Checks that MarshallerKvMessage round-trips every field, comparing through toString because
 * KVMessageImp defines no equals. Also checks that non-XML bytes come back as an UNKNOWN message.
 */
package infrastructure;

import static org.junit.Assert.assertEquals;

import common.messages.KVMessage;
import common.messages.KVMessage.MessageType;
import common.messages.KVMessage.StatusType;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class MarshallerKvMessageTest {

	@Test
	public void testMessageThereAndBack() throws Exception {
		MarshallerKvMessage marshaller = new MarshallerKvMessage();
		KVMessageImp message = new KVMessageImp(MessageType.METADATA, "h:1;", "ff;", StatusType.START);
		// from has no getter, so toString is the only way to see that it survived.
		message.setFrom("ECS");
		message.setTo("h:1");
		assertEquals(message.toString(), marshaller.getKVMessage(marshaller.getBytes(message)).toString());
	}

	@Test
	public void testUnreadableBytesGiveUnknown() throws Exception {
		MarshallerKvMessage marshaller = new MarshallerKvMessage();
		KVMessage message = marshaller.getKVMessage("not xml".getBytes(StandardCharsets.UTF_8));
		assertEquals(MessageType.UNKNOWN, message.getMessageType());
	}
}
