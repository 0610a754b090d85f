package clientCommunication;

import javax.xml.bind.JAXBException;

public class CommunicationFactory {

	// With waitForServer, run() tries again while the connection is refused, for a server that is
	// still starting
	public static ICommunication createCommunication(String port, String host, boolean waitForServer)
			throws JAXBException {
		return new SocketCommunication(host, Integer.parseInt(port), waitForServer);
	}
}
