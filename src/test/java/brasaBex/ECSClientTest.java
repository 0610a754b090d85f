/*
 * End-to-end tests that launch the ECS console as its own JVM from the compiled classes. They type
 * commands into its standard input and read its combined output up to each ECS> prompt. The first
 * test drives init, start, stop, add, remove, shutdown and quit, checking over direct KV
 * connections that servers answer and that a stored key survives adding and removing servers. The
 * second feeds bad commands and then closes standard input, expecting the same exit and shutdown
 * that quit gives.
 */
package brasaBex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static velnoTix.KVServerTest.assertRefused;
import static velnoTix.KVServerTest.await;
import static velnoTix.KVServerTest.kv;

import common.messages.KVMessage.StatusType;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

// Runs the console as a user does, from the project's root with ecs.config and script.sh
public class ECSClientTest {
	private Process ecs;
	private OutputStream input;
	private InputStream output;

	@Before
	public void startConsole() throws IOException {
		// Merging stderr into the stream read here lets stack traces reach the "Exception" check
		// in readUntilPrompt.
		ecs = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				"target/classes:target/lib/*", "brasaBex.ECSClient").redirectErrorStream(true).start();
		input = ecs.getOutputStream();
		output = ecs.getInputStream();
		readUntilPrompt();
	}

	@After
	public void endConsole() throws Exception {
		input.close();
		// Closing stdin ends the console; the process is killed only if it has not exited within
		// 30 seconds.
		if (!ecs.waitFor(30, TimeUnit.SECONDS)) {
			ecs.destroy();
		}
	}

	private String readUntilPrompt() throws IOException {
		StringBuilder text = new StringBuilder();
		int c;
		// Reads one byte at a time so the prompt is seen as soon as it arrives. End of stream
		// stops the loop even without a prompt.
		while (!text.toString().endsWith("ECS>") && (c = output.read()) >= 0) {
			text.append((char) c);
		}
		assertFalse(text.toString(), text.toString().contains("Exception"));
		return text.toString();
	}

	private String command(String line) throws IOException {
		input.write((line + "\n").getBytes(StandardCharsets.UTF_8));
		input.flush();
		return readUntilPrompt();
	}

	@Test(timeout = 60000)
	public void testServersServeBetweenCommands() throws Exception {
		String welcomes = command("init 2");
		assertTrue(welcomes, welcomes.contains(":50001") && welcomes.contains(":50002"));
		assertEquals(StatusType.SERVER_STOPPED, kv(50001, StatusType.GET, "e", null).getStatus());

		// "e" hashes to e167...: the second of two servers, the third of three
		command("start");
		await(50002, StatusType.PUT_SUCCESS, StatusType.PUT, "e", "5");
		command("stop");
		await(50002, StatusType.SERVER_STOPPED, StatusType.GET, "e", null);
		command("start");

		assertTrue(command("add").contains(":50003"));
		// Only 50001 to 50003 come up here, so the second add is expected to report that no server
		// is left.
		assertTrue(command("add").contains("There is no more servers availables"));
		assertEquals("5", await(50003, StatusType.GET_SUCCESS, StatusType.GET, "e", null).getValue());

		String removed = command("remove");
		// Which server remove shuts down is not fixed. If 50003 went, 50002 holds "e" again;
		// otherwise 50003 still does.
		int holder = removed.contains(":50003 was shut down") ? 50002 : 50003;
		assertEquals("5", await(holder, StatusType.GET_SUCCESS, StatusType.GET, "e", null).getValue());

		command("shutdown");
		for (int port = 50001; port <= 50003; port++) {
			assertRefused(port);
		}
		input.write("quit\n".getBytes(StandardCharsets.UTF_8));
		input.flush();
		assertTrue(new String(output.readAllBytes()).contains("Exiting ECS"));
	}

	@Test(timeout = 60000)
	public void testMistakesAndEndOfInput() throws Exception {
		assertTrue(command("init").contains("Incorrect parameters for init"));
		assertTrue(command("init x").contains("Incorrect parameters for init"));
		assertTrue(command("init 4").contains("Server was not initiated"));
		assertTrue(command("help").contains("loglevel"));
		assertTrue(command("nonsense").contains("Unknown Command"));
		assertTrue(command("loglevel").contains("Log Level INFO"));
		assertTrue(command("loglevel DEBUG").contains("New Log Level is DEBUG"));

		command("init 2");
		assertTrue(command("init 1").contains("Server was not initiated"));

		// End of input shuts the servers down, never started ones included, as quit does
		input.close();
		String rest = new String(output.readAllBytes());
		assertFalse(rest, rest.contains("Exception"));
		assertTrue(rest, rest.contains("Exiting ECS"));
		assertRefused(50001);
	}
}
