/*
 * Runs the external coordinator for a set of configured storage servers. It launches each server
 * as an operating-system process from a one-line script template and opens a socket connection to
 * it. It keeps each server's lifecycle in the ServerInfo status, which most methods filter on:
 * only ADDED servers count as running, get metadata or are picked for removal. Adding or removing
 * a node recomputes the hash ranges over the running servers and broadcasts them in a METADATA
 * message. The process and connection maps are keyed by the same ServerInfo objects held in
 * serversInfo.
 */
package brasaBex;

import clientCommunication.ClientSocketListener;
import clientCommunication.CommunicationFactory;
import clientCommunication.ICommunication;

import common.messages.KVMessage;

import infrastructure.DataReader;
import infrastructure.HasherService;
import infrastructure.KVMessageImp;
import infrastructure.LoggingManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class ECS implements IECS, ClientSocketListener {
	private Logger logger = LoggingManager.CreateEcsLogger(ECS.class);
	private HasherService hasherService;
	
	/**
	 * Configuration order matters: initServer launches the first entries and getNextAvaiableServer
	 * scans in this order.
	 */
	private List<ServerInfo> serversInfo;
	private Map<ServerInfo, Process> processes;
	private Map<ServerInfo, ICommunication> servers;

	/**
	 * Number of configured servers, fixed at construction; initServer rejects any count above it.
	 */
	private int amountOfServers;
	private int countOfServers;

	/**
	 * Last computed metadata: index 0 holds the joined range upper bounds and index 1 the joined
	 * server list.
	 */
	String[] hashMetadata;

	String script;
	/**
	 * Placeholders in the script template that getScript replaces with each server's port and
	 * host.
	 */
	String keyPort = "<port>";
	String keyHost = "<host>";
	
	
	public ECS(List<String[]> serversData) throws Exception{
		DataReader scriptReader = new DataReader("script.sh", "");
		// Only the first line of script.sh is used, as the command template for every server.
		this.script = scriptReader.getDataByLines().get(0);

		this.processes = new HashMap<ServerInfo, Process>();
		this.serversInfo = new ArrayList<ServerInfo>();
		this.servers = new HashMap<ServerInfo, ICommunication>();
		this.amountOfServers = setServerInfo(serversData);
		this.countOfServers = 0;

		this.hasherService = new HasherService();
	}

	private int setServerInfo(List<String[]> serversData) {
		for(String[] metadata : serversData){
			// Each configuration row needs at least three tokens: index 1 is the host and index 2
			// the port, and index 0 is ignored; a non-numeric port makes parseInt throw and aborts
			// construction.
			this.serversInfo.add(new ServerInfo(metadata[1], Integer.parseInt(metadata[2])));
		}
		
		int amount = serversInfo.size();
		logger.info(String.format("%s servers were identified", amount));
		return amount;
	}

	/**
	 * Launching does not send metadata; servers only get ranges and a START when start() is called
	 * afterwards. A count of zero or less launches nothing and still returns true, and the 500 ms
	 * pause separates consecutive launches.
	 */
	@Override
	// Launch the first count configured servers
	public boolean initServer(int count) {
		// Ensure the server to not be running
		if(isServerRunning()){
			logger.warn(String.format("Server is already running"));
			return false;
		}
		
		// Ensure there is enough amount of servers
		if (count > amountOfServers) {
			logger.warn(String.format(
							"Server was not started because there is not enought amount of servers %s", 
							amountOfServers));
			
			return false;
		}

		this.countOfServers = count;
		for (int i = 0; i < this.countOfServers; i++) {
			ServerInfo si = this.serversInfo.get(i);

			addNode(si);
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				logger.error(e);
			}
		}

		return true;
	}

	private void deliverMessage(KVMessage kvMessage) {
		logger.info("Receiving message from server");
		// Prints the value of the first message a newly connected server sends.
		String textMessage = kvMessage.getValue();
		System.out.println(textMessage);
	}

	// It calculates the upperBound hash of each hash range and the list of
	// running servers, each joined by ";"
	private String[] calculateHashServersData() {
		logger.info("Calculating hash data");
		String[] returnValues = new String[2];
		returnValues[0] = "";
		returnValues[1] = "";

		// Because only ADDED servers are included, the i-th running server in configuration order
		// pairs with the i-th upper bound; for two running servers the result is {"b1;b2;",
		// "s1;s2;"}, each with a trailing ";", and with none running both stay empty.
		List<ServerInfo> serversRunning = getServersRunning();
		if (serversRunning.size() > 0) {
			List<String> ranges = this.hasherService
					.getUpperBoundHashRangeSorted(serversRunning.size());
			int i = 0;
			for (ServerInfo si : serversRunning) {
				returnValues[0] += ranges.get(i) + ";";
				returnValues[1] += si.toString() + ";";
				i++;
			}
		}
		logger.info("Hash data calculated");
		return returnValues;
	}

	@Override
	public void start() {
		this.hashMetadata = calculateHashServersData();
		start(hashMetadata);
	}

	private void start(String[] newhashMetadata) {
		// Index 1 (server list) and index 0 (ranges) go into the message with status START, so
		// every running server gets the same view of the ring.
		KVMessageImp message = new KVMessageImp(KVMessage.MessageType.METADATA, 
												newhashMetadata[1], 
												newhashMetadata[0],
												KVMessage.StatusType.START);

		broadcastMessage(message);
	}

	@Override
	public void stop() {
		KVMessageImp message = new KVMessageImp(KVMessage.MessageType.METADATA, 
												KVMessage.StatusType.STOP);
		broadcastMessage(message);
	}
	
	@Override
	public void shutDown() {
		System.out.println("Shutting down");
		// Empty metadata is sent because no servers remain to take over the data.
		String[] emptyData = new String[2];
		emptyData[0] = "";
		emptyData[1] = "";

		// Every launched server still running gets a SHUTDOWN with empty metadata.
		for(ServerInfo si : this.serversInfo){
			if (si.getStatus() == ServerStatus.NONE || si.getStatus() == ServerStatus.REMOVED) {
				continue;
			}
			removeNode(si, emptyData);
		}
	}

	private void shutDown(ServerInfo serverInfo){
		// Removing both map entries makes later sends or receives to this server find no
		// connection.
		ICommunication communication = this.servers.remove(serverInfo);
		if (communication != null) {
			communication.disconnect();
		}
		
		Process p = this.processes.remove(serverInfo);
		if (p != null) {
			p.destroy();
		}
		
		// REMOVED lets getNextAvaiableServer hand this entry out again once no never-started
		// server is left.
		serverInfo.setStatus(ServerStatus.REMOVED);
		System.out.println("Server " + serverInfo + " was shut down.");
		logger.info("Server " + serverInfo + " was shut down.");
	}
	
	@Override
	public void addNode() throws Exception {
		// Never-started servers (NONE) are preferred over previously removed ones.
		ServerInfo si = getNextAvaiableServer();
		
		if (si == null) {
			throw new Exception("There is no more servers availables");
		}

		addNode(si);
		// Recomputes metadata so it includes the new server, then broadcasts START to every
		// running server.
		start();
	}

	private void addNode(ServerInfo si) {
		String script = getScript(si);
		Runtime run = Runtime.getRuntime();

		try {
			Process proc = run.exec(script);
			this.processes.put(si, proc);
			// ADDED is set once the process exists, before the connection attempt; if connecting
			// fails the status turns to ERROR while the process stays in the processes map.
			si.setStatus(ServerStatus.ADDED);
		} catch (IOException e) {
			logger.error("Error starting process ", e);
			si.setStatus(ServerStatus.ERROR);
			return;
		}
		
		try{
			ICommunication com = CommunicationFactory.createCommunication(si.getPort()+"", 
																		  si.getIpAddress(), 
																		  true);
			// The connection is registered and its first message read right after run(), so the
			// server must send a greeting on connect or this call waits for one.
			com.run();
			
			this.servers.put(si, com);
			deliverMessage(com.receiveMessage());
		} catch(Exception e){
			logger.error("Error connecting to server ", e);
			si.setStatus(ServerStatus.ERROR);
		}
	}

	// Get the script to execute to invoke the server
	private String getScript(ServerInfo si) {
		StringBuilder scriptWithParameters = new StringBuilder(this.script);
		int index =scriptWithParameters.indexOf(keyHost); 

		scriptWithParameters = scriptWithParameters.replace(index, index + keyHost.length(), si.getIpAddress());
		index = scriptWithParameters.indexOf(keyPort);
		scriptWithParameters = scriptWithParameters.replace(index, index + keyPort.length(), si.getPort()+"");
		
		logger.info(scriptWithParameters.toString());
		return scriptWithParameters.toString();
	}

	@Override
	// remove a random server changing the hash metadata
	public void removeNode() {
		if(!isServerRunning()){
			logger.info("No more servers to disconnect");
			return;
		}
		
		ServerInfo serverInfo = getRandomServer();
		// Marking the server REMOVING before computing metadata excludes it from the ranges, so
		// the data it holds is mapped onto the remaining servers.
		serverInfo.setStatus(ServerStatus.REMOVING);
		
		String[] newMetadata = calculateHashServersData();
		removeNode(serverInfo, newMetadata);
		
		this.hashMetadata = newMetadata;
		
		// START with the new metadata goes only to the servers still ADDED; if the last server was
		// removed nothing is broadcast.
		if(isServerRunning()){
			start(this.hashMetadata);	
		}
	}

	// remove a given server delivering new hash metadata
	private void removeNode(ServerInfo serverInfo, String[] newHashMetadata) {
		// The departing server gets the new layout with status SHUTDOWN. It is killed only after a
		// reply is read, which blocks until the server answers; the reply's content is logged but
		// not checked.
		logger.info("Server to be removed " + serverInfo);
		// Inform the server to be removed of the new hash data
		KVMessageImp message = new KVMessageImp(KVMessage.MessageType.METADATA, 
												newHashMetadata[1],
												newHashMetadata[0],
												KVMessage.StatusType.SHUTDOWN);

		sendMessage(serverInfo, message);
		logger.info("Receiving confirmation message....");
		KVMessage confirmationMessage = receiveMessage(serverInfo);
		logger.info("End receiving confirmation message " + confirmationMessage);
		this.shutDown(serverInfo);
	}
	
	private ServerInfo getRandomServer(){
		// The caller must ensure at least one ADDED server exists; removeNode checks this through
		// isServerRunning.
		List<ServerInfo> randomArray = new ArrayList<ServerInfo>();
		
		for (ServerInfo si : serversInfo) {
			if (si.getStatus() == ServerStatus.ADDED) {
				randomArray.add(si);
			}
		}
		
		// Scales a random number by the last valid index and rounds it; with three candidates
		// Math.random()*2 is rounded to 0, 1 or 2.
		int randomIndex = (int) Math.round(Math.random() * (randomArray.size()-1));
		logger.info(String.format("Amount of servers to pick %s. Index selected %s ", randomArray.size(), randomIndex));
		return randomArray.get(randomIndex);
	}
	
	private KVMessage receiveMessage(ServerInfo serverInfo) {
		logger.info("Receive message from " + serverInfo);
		KVMessage message = null;
		
		// A server with no registered connection makes the call below throw, and that exception is
		// caught, so the method returns null.
		ICommunication communication = this.servers.get(serverInfo);
		try {
			message = communication.receiveMessage();
		} catch (Exception e) {
			logger.info(serverInfo);
			logger.error(e);
			e.printStackTrace();
		}
		
		return message;
	}

	@SuppressWarnings("unused")
	private void unlockServer(ServerInfo serverInfo){
		logger.info("unlocking server "+serverInfo);
		KVMessageImp message = new KVMessageImp(KVMessage.MessageType.METADATA,
												KVMessage.StatusType.START);
		
		sendMessage(serverInfo, message);
	}
	
	private void sendMessage(ServerInfo serverInfo, KVMessageImp message){
		logger.info("Sending Message "+serverInfo+" "+message);
		
		ICommunication communication = this.servers.get(serverInfo);
		try {
			// From and to are set on the passed message itself, so in a broadcast the same
			// instance is readdressed before each send.
			message.setFrom("ECS");
			message.setTo(serverInfo.toString());
			communication.sendMessage(message);
		} catch (Exception e) {
			e.printStackTrace();
			logger.info(message);
			logger.error(e);
		}

	}

	// It broadcast a message to all servers running
	private void broadcastMessage(KVMessageImp message) {
		// Servers in REMOVING, ERROR, NONE or REMOVED state are skipped, so a server being removed
		// never receives the START.
		for (ServerInfo serverInfo : this.serversInfo) {
			if (serverInfo.getStatus() != ServerStatus.ADDED) {
				continue;
			}

			sendMessage(serverInfo, message);
		}
	}

	// It identifies whether the server is running servers
	private boolean isServerRunning() {
		for (ServerInfo si : this.serversInfo) {
			if (si.getStatus() == ServerStatus.ADDED) {
				return true;
			}
		}
		return false;
	}
	
	@SuppressWarnings("unused")
	private int getCountServersRunning(){
		int counter = 0;
		for (ServerInfo si : this.serversInfo) {
			if (si.getStatus() != ServerStatus.ADDED) {
				continue;
			}
			
			counter ++;
		}
		return counter;
	}
	
	private List<ServerInfo> getServersRunning(){
		List<ServerInfo> serversRunning = new ArrayList<ServerInfo>();
		
		for (ServerInfo si : this.serversInfo) {
			if (si.getStatus() == ServerStatus.ADDED) {
				serversRunning.add(si);
			}
		}
		return serversRunning;
	}

	// It returns the next possible server to be started
	private ServerInfo getNextAvaiableServer() {
		for (ServerInfo si : this.serversInfo) {
			if (si.getStatus() != ServerStatus.NONE) {
				continue;
			}

			return si;
		}
		
		for (ServerInfo si : this.serversInfo) {
			if (si.getStatus() != ServerStatus.REMOVED) {
				continue;
			}

			return si;
		}

		return null;
	}

	@Override
	public synchronized void handleNewMessage(KVMessage kvMessage) {
	}

	@Override
	public void handleStatus(SocketStatus status) {
	}

}
