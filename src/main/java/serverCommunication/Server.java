/*
 * Runs a TCP accept loop on its own thread and starts one thread per accepted connection. Each
 * connection thread wraps its socket in SocketCommunication and sends a welcome naming the local
 * address and port. It then loops, passing every received message to the listener with an
 * IResponse that writes back on the same connection. Accepted sockets are tracked so stopServer
 * can close the listening socket and every connection, which makes the blocked accept and receive
 * calls throw and ends their threads.
 */
package serverCommunication;

import clientCommunication.SocketCommunication;

import common.messages.KVMessage.MessageType;

import infrastructure.KVMessageImp;
import infrastructure.LoggingManager;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Listens on a port; each connection gets a welcome, then every message it sends is handed to the
 * listener together with a way to answer on that connection.
 */
public class Server extends Thread {
	private Logger logger = LoggingManager.CreateServerLogger(Server.class);
	private int port;
	private CommunicationListener listener;
	private volatile ServerSocket serverSocket;
	/**
	 * The accept thread adds, connection threads remove, and stopServer iterates, so the list is
	 * synchronized; iteration still takes the explicit lock.
	 */
	private List<Socket> connections = Collections.synchronizedList(new ArrayList<Socket>());

	public Server(int port, CommunicationListener listener) {
		this.port = port;
		this.listener = listener;
	}

	@Override
	public void run() {
		try {
			serverSocket = new ServerSocket(port);
			logger.info("Listening on port " + port);
			while (true) {
				Socket socket = serverSocket.accept();
				connections.add(socket);
				new Thread(() -> handleConnection(socket)).start();
			}
		} catch (IOException e) {
			// Reached when stopServer closes the socket and accept throws, and also when the port
			// cannot be bound.
			logger.info("Server on port " + port + " stopped listening: " + e.getMessage());
		}
	}

	private void handleConnection(Socket socket) {
		try {
			SocketCommunication communication = new SocketCommunication(socket);
			communication.sendMessage(new KVMessageImp(MessageType.KV, "Connection to KV server "
					+ socket.getLocalAddress().getHostAddress() + ":" + port + " established"));
			IResponse response = message -> {
				try {
					communication.sendMessage(message);
				} catch (IOException e) {
					logger.error("Error sending response ", e);
				}
			};
			while (true) {
				listener.notifyMessage(communication.receiveMessage(), response);
			}
		} catch (Exception e) {
			logger.info("Connection closed: " + e);
		} finally {
			// Runs on every exit, including the exception a closed socket raises, so finished
			// connections leave the list.
			connections.remove(socket);
			close(socket);
		}
	}

	// Stops listening and closes the open connections
	public void stopServer() {
		try {
			if (serverSocket != null) {
				serverSocket.close();
			}
		} catch (IOException e) {
			logger.error("Error closing server socket ", e);
		}
		synchronized (connections) {
			for (Socket socket : connections) {
				close(socket);
			}
		}
	}

	private void close(Socket socket) {
		try {
			socket.close();
		} catch (IOException e) {
			logger.error("Error closing connection ", e);
		}
	}
}
