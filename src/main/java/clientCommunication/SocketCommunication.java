/*
 * Frames KVMessages over one TCP socket. sendMessage writes a four-byte length and then the
 * marshalled bytes; receiveMessage reads the length and then exactly that many bytes before
 * unmarshalling. A client instance connects in run() and can retry refused connections. A
 * server-side instance wraps an already accepted socket at construction. Sends are synchronized so
 * concurrent writers cannot interleave frames.
 */
package clientCommunication;

import common.messages.KVMessage;

import infrastructure.MarshallerKvMessage;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.Socket;

import javax.xml.bind.JAXBException;

/**
 * A TCP connection; each message goes as the length of its XML bytes followed by those bytes.
 */
public class SocketCommunication implements ICommunication {
	private static final long CONNECT_WAIT_MILLIS = 15000;
	private MarshallerKvMessage marshaller = new MarshallerKvMessage();
	private String host;
	private int port;
	private boolean waitForServer;
	private Socket socket;
	private DataInputStream input;
	private DataOutputStream output;

	public SocketCommunication(String host, int port, boolean waitForServer) throws JAXBException {
		this.host = host;
		this.port = port;
		this.waitForServer = waitForServer;
	}

	// Wraps a connection a server accepted
	public SocketCommunication(Socket socket) throws JAXBException, IOException {
		open(socket);
	}

	@Override
	public void run() throws IOException {
		// The 15-second window starts at the first attempt. With waitForServer false, the first
		// ConnectException is rethrown at once.
		long deadline = System.currentTimeMillis() + CONNECT_WAIT_MILLIS;
		while (true) {
			try {
				open(new Socket(host, port));
				return;
			} catch (ConnectException e) {
				if (!waitForServer || System.currentTimeMillis() > deadline) {
					throw e;
				}
			}
			try {
				// Pauses 100 ms between attempts. An interrupt during the pause ends run() with an
				// IOException.
				Thread.sleep(100);
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
		}
	}

	private void open(Socket socket) throws IOException {
		this.socket = socket;
		this.input = new DataInputStream(socket.getInputStream());
		this.output = new DataOutputStream(socket.getOutputStream());
	}

	@Override
	public synchronized void sendMessage(KVMessage message) throws IOException {
		byte[] bytes = marshaller.getBytes(message);
		output.writeInt(bytes.length);
		output.write(bytes);
		output.flush();
	}

	@Override
	public KVMessage receiveMessage() throws IOException {
		// readInt throws EOFException once the peer has closed, which is how callers such as
		// Server's loop see the end of a connection.
		byte[] bytes = new byte[input.readInt()];
		input.readFully(bytes);
		return marshaller.getKVMessage(bytes);
	}

	@Override
	public void disconnect() {
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
			// Already closed
		}
	}
}
