/*
 * Tests of KVServer over real sockets on fixed local ports, most ending by shutting their servers
 * down with a SHUTDOWN message. ECSClientTest reuses the static helpers. send opens a fresh
 * connection for each message, checks that the welcome names the port, and reads an answer only
 * for KV and SHUTDOWN messages. await and assertRefused poll every 100 ms, up to 100 times, for
 * effects that happen in the background.
 */
package velnoTix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import clientCommunication.CommunicationFactory;
import clientCommunication.ICommunication;

import common.messages.KVMessage;
import common.messages.KVMessage.MessageType;
import common.messages.KVMessage.StatusType;

import infrastructure.KVMessageImp;

import java.net.ConnectException;
import java.net.Socket;

import org.junit.Test;

public class KVServerTest {
	static final String HALF = "7fffffffffffffffffffffffffffffff";
	static final String ALL = "ffffffffffffffffffffffffffffffff";

	// Connects as a caller does, reads the welcome, sends one message and returns the answer, if
	// one is due
	public static KVMessage send(int port, KVMessage message) throws Exception {
		// waitForServer is true because a KVServer that was just constructed may not be listening
		// yet.
		ICommunication communication = CommunicationFactory.createCommunication(port + "", "127.0.0.1", true);
		communication.run();
		try {
			assertTrue(communication.receiveMessage().getValue().contains(":" + port));
			communication.sendMessage(message);
			// Other METADATA messages such as START and STOP get no reply, so waiting for one
			// would block.
			boolean answered = message.getMessageType() == MessageType.KV || message.getStatus() == StatusType.SHUTDOWN;
			return answered ? communication.receiveMessage() : null;
		} finally {
			communication.disconnect();
		}
	}

	public static KVMessage kv(int port, StatusType status, String key, String value) throws Exception {
		return send(port, new KVMessageImp(MessageType.KV, value, key, status));
	}

	// Metadata and keys are taken in the background: asks again until the answer is the one expected
	public static KVMessage await(int port, StatusType expected, StatusType status, String key, String value)
			throws Exception {
		KVMessage answer = null;
		for (int i = 0; i < 100; i++) {
			answer = kv(port, status, key, value);
			// Stops at the first match. After 100 misses the last answer is asserted, so a failure
			// shows what actually came back.
			if (answer.getStatus() == expected) {
				break;
			}
			Thread.sleep(100);
		}
		assertEquals(expected, answer.getStatus());
		return answer;
	}

	public static void assertRefused(int port) throws Exception {
		for (int i = 0; i < 100; i++) {
			try {
				// A successful connect means the port is still listening, so the loop sleeps and
				// tries again until the connection is refused.
				new Socket("127.0.0.1", port).close();
				Thread.sleep(100);
			} catch (ConnectException e) {
				return;
			}
		}
		fail("port " + port + " still listening");
	}

	private static KVMessage metadata(StatusType status, String bounds, String servers, int to) {
		// Bounds travel in key and the server list in value; to names the target server.
		KVMessageImp message = new KVMessageImp(MessageType.METADATA, servers, bounds, status);
		message.setTo("127.0.0.1:" + to);
		return message;
	}

	@Test
	public void testKvMessagesAnsweredAfterStartUntilStop() throws Exception {
		new KVServer(50101);
		// Before any START message, KV requests are answered with SERVER_STOPPED.
		assertEquals(StatusType.SERVER_STOPPED, kv(50101, StatusType.PUT, "a", "1").getStatus());
		send(50101, metadata(StatusType.START, ALL + ";", "127.0.0.1:50101;", 50101));

		await(50101, StatusType.PUT_SUCCESS, StatusType.PUT, "a", "1");
		assertEquals(StatusType.PUT_UPDATE, kv(50101, StatusType.PUT, "a", "2").getStatus());
		KVMessage get = kv(50101, StatusType.GET, "a", null);
		assertEquals(StatusType.GET_SUCCESS, get.getStatus());
		assertEquals("2", get.getValue());
		// An empty value deletes. The string "null" is also treated as a delete, which fails here
		// because the key is already gone.
		assertEquals(StatusType.DELETE_SUCCESS, kv(50101, StatusType.PUT, "a", "").getStatus());
		assertEquals(StatusType.DELETE_ERROR, kv(50101, StatusType.PUT, "a", "null").getStatus());
		assertEquals(StatusType.GET_ERROR, kv(50101, StatusType.GET, "a", null).getStatus());

		send(50101, metadata(StatusType.STOP, null, null, 50101));
		await(50101, StatusType.SERVER_STOPPED, StatusType.GET, "a", null);
		send(50101, metadata(StatusType.SHUTDOWN, "", "", 50101));
	}

	@Test
	public void testKeyOutsideRangeIsNotResponsibleWithMetadata() throws Exception {
		String bounds = HALF + ";" + ALL + ";";
		String servers = "127.0.0.1:50102;127.0.0.1:50199;";
		// This constructor takes the metadata up front, so a PUT succeeds without START. "b"
		// hashes to 92eb..., above HALF, so it belongs to 50199.
		new KVServer(50102, bounds, servers, "127.0.0.1:50102");

		assertEquals(StatusType.PUT_SUCCESS, kv(50102, StatusType.PUT, "a", "1").getStatus());
		KVMessage answer = kv(50102, StatusType.PUT, "b", "1");
		assertEquals(StatusType.SERVER_NOT_RESPONSIBLE, answer.getStatus());
		// The not-responsible answer carries the current bounds in key and servers in value.
		assertEquals(bounds, answer.getKey());
		assertEquals(servers, answer.getValue());
		send(50102, metadata(StatusType.SHUTDOWN, "", "", 50102));
	}

	@Test
	public void testKeysHandedOnByStartAndShutdown() throws Exception {
		new KVServer(50103, ALL + ";", "127.0.0.1:50103;", "127.0.0.1:50103");
		new KVServer(50104);
		kv(50103, StatusType.PUT, "a", "1");
		kv(50103, StatusType.PUT, "b", "2;3");

		// "b" hashes to the upper half, now 50104's; its value keeps its ";"
		String bounds = HALF + ";" + ALL + ";";
		String servers = "127.0.0.1:50103;127.0.0.1:50104;";
		// After both START messages, "b" turns up on 50104 only after a delay, hence await; 50103
		// then answers not responsible for it.
		send(50103, metadata(StatusType.START, bounds, servers, 50103));
		send(50104, metadata(StatusType.START, bounds, servers, 50104));
		assertEquals("2;3", await(50104, StatusType.GET_SUCCESS, StatusType.GET, "b", null).getValue());
		assertEquals(StatusType.SERVER_NOT_RESPONSIBLE, kv(50103, StatusType.GET, "b", null).getStatus());

		// A SHUTDOWN carrying a ring of only 50104 is answered with SHUTDOWN, and "a" later turns
		// up on 50104.
		KVMessage confirmation = send(50103, metadata(StatusType.SHUTDOWN, ALL + ";", "127.0.0.1:50104;", 50103));
		assertEquals(StatusType.SHUTDOWN, confirmation.getStatus());
		assertRefused(50103);
		send(50104, metadata(StatusType.START, ALL + ";", "127.0.0.1:50104;", 50104));
		assertEquals("1", await(50104, StatusType.GET_SUCCESS, StatusType.GET, "a", null).getValue());
		send(50104, metadata(StatusType.SHUTDOWN, "", "", 50104));
	}

	@Test
	public void testShutdownBeforeStartIsConfirmed() throws Exception {
		new KVServer(50105);
		assertEquals(StatusType.SHUTDOWN, send(50105, metadata(StatusType.SHUTDOWN, "", "", 50105)).getStatus());
		assertRefused(50105);
	}

	@Test
	public void testPortNotANumberExitsWithUsage() throws Exception {
		Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				"target/classes:target/lib/*", "velnoTix.KVServer", "port").redirectErrorStream(true).start();
		// Reading to end of stream waits for the process to finish; a non-numeric port is expected
		// to print usage and exit with code 1.
		String output = new String(process.getInputStream().readAllBytes());
		assertEquals(1, process.waitFor());
		assertTrue(output, output.contains("Usage"));
	}
}
