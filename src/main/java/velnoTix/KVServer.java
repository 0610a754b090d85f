/*
 * Runs one node of a distributed key-value store. A Server listens on a port and passes each
 * received message to notifyMessage, which dispatches it to KV or metadata handling under one lock
 * and sends back any reply. KV requests (GET, PUT, and delete by an empty value) are served from
 * an in-memory map only when the node is STARTED and the key's hash falls in this node's range;
 * otherwise the reply is a state or the current metadata. Metadata messages set the node's range
 * and state and deliver bulk PUT_ALL data. START and SHUTDOWN also push keys that now belong to
 * other nodes to them.
 */
package velnoTix;

import clientCommunication.CommunicationFactory;
import clientCommunication.ICommunication;

import common.messages.KVMessage;
import common.messages.KVMessage.MessageType;
import common.messages.KVMessage.StatusType;

import infrastructure.HasherService;
import infrastructure.KVMessageImp;
import infrastructure.LoggingManager;

import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import serverCommunication.CommunicationListener;
import serverCommunication.IResponse;
import serverCommunication.Server;

public class KVServer implements CommunicationListener {
	private Logger 					logger = LoggingManager.CreateServerLogger(KVServer.class);  
	private Server 					server; 
	/**
	 * Starts as STOPPED. Only the START message and the four-argument constructor set it to
	 * STARTED, and handleKvMessage refuses requests in any other state.
	 */
	private ServerStatus 			statusServer;
	Map<String,String> 				keyValueStorage;
	/**
	 * Built by hasherService from the metadata strings. When it is empty, reallocateData does
	 * nothing.
	 */
	Map<String,String> 				metadata;
	/**
	 * This node's own "host:port" entry, compared with getServerInfo results to decide which keys
	 * stay here.
	 */
	private String 					myServerInfo = "";
	private HasherService			hasherService; 
	/**
	 * The raw metadata strings are kept so they can be sent back unchanged in
	 * SERVER_NOT_RESPONSIBLE replies.
	 */
	private String					myKeysMetadata;
	private String					myValuesMetadata;

	public KVServer(int port) {
		keyValueStorage = new HashMap<String, String>(); 
		metadata = new HashMap<String, String>();
		statusServer = ServerStatus.STOPPED; // Stopped by default
		try {
			hasherService  = new HasherService();
		} catch (NoSuchAlgorithmException e) {
			logger.error("Error creating hasher service ", e); 
		}
		// The server is started last, so messages it passes to notifyMessage find the maps and
		// status already set.
		server = new Server(port, this);
		server.start(); 
		System.out.println("Running in port "+port);
	}

	public KVServer(int port, String key, String value, String to) {
		this(port);
		fillMetadata(key, value, to);
		statusServer = ServerStatus.STARTED; // Starts the server in this case 
	}


	public static void main(String[] args) throws NoSuchAlgorithmException {
		try {
			int port = 50000;
			// Exactly one argument selects the port; no arguments or several fall back to 50000.
			if (args.length != 1) {
				System.out.println("Using default port"); 
			} else {
				port = Integer.parseInt(args[0]);
			}
			new KVServer(port);

		} catch (NumberFormatException nfe) {
			System.out.println("Error! Invalid argument <port>! Not a number!");
			System.out.println("Usage: Server <port>!");
			System.exit(1);
		}
	}

	@Override
	public void notifyMessage(KVMessage message, IResponse response) {
		KVMessage result = null; 
		String replyMessage = ""; 
		try {
			result = handleMessage(message);
		} catch (Exception e1) {
			replyMessage = "ERROR in notify message method: "+ e1.getMessage();
			logger.error(replyMessage,e1);
			result = new KVMessageImp(MessageType.UNKNOWN, replyMessage);
		}

		// handleMessage returns null for unknown message types and for statuses that need no
		// answer, such as STOP, START or PUT_ALL; no reply is sent then.
		if (result != null) {
			response.sendResponse(result);
		}

		// The server is stopped only after the reply has gone out, so a SHUTDOWN sender still
		// receives its answer. The check applies to any message type.
		if (message.getStatus().equals(StatusType.SHUTDOWN)) {
			server.stopServer();
		}

	}



	/**
	 * synchronized, so no two messages are handled on this instance at once. The maps are plain
	 * HashMaps, and a START reallocation finishes before any other message is looked at.
	 */
	private synchronized KVMessage handleMessage(KVMessage message) throws Exception {

		KVMessage result = null; 

		if (message.getMessageType().equals(MessageType.KV)) {
			logger.info("handling KV message"); 
			result = handleKvMessage(message);
		} else if (message.getMessageType().equals(MessageType.METADATA)){
			logger.info("handling metadata message"); 
			result = handleMetadataMessage(message);
		} 

		return result;
	}


	private KVMessage handleMetadataMessage(KVMessage message) {
		KVMessage result = null;	
		// Handles metadata communication 
		if (message.getStatus().equals(StatusType.START)) {
			// LOCKED holds while the new metadata is applied and keys owned elsewhere are sent
			// away; the node becomes STARTED only after reallocateData returns.
			statusServer = ServerStatus.LOCKED;
			fillMetadata(message.getKey(),message.getValue(),message.getTo());
			reallocateData();
			statusServer= ServerStatus.STARTED;
		} else if (message.getStatus().equals(StatusType.STOP)) {
			statusServer = ServerStatus.STOPPED;
		} else if (message.getStatus().equals(StatusType.PUT_ALL)) {
			
			String key = message.getKey();
			String value = message.getValue();

			if (key == null || value == null) {
				return result; 
			}
			// split drops trailing empty strings, so the ";" that ends every entry leaves no empty
			// last element: "a;b;" gives ["a","b"]. Keys and values then pair up by index.
			String[] keys = key.split(";");
			String[] values = value.split(";");
			
			for (int i=0; i < keys.length; i++) {
				this.keyValueStorage.put(unescapeEntry(keys[i]), unescapeEntry(values[i]));
			}
			
		} else if (message.getStatus().equals(StatusType.SHUTDOWN)) {
			// The new metadata decides where this node's keys go before it stops. notifyMessage
			// sends the SHUTDOWN reply and then stops the server.
			fillMetadata(message.getKey(),message.getValue(),message.getTo());
			reallocateData();
			result = new KVMessageImp(MessageType.METADATA, StatusType.SHUTDOWN);
		}

		return result;
	}


	private KVMessage handleKvMessage(KVMessage message) {
		KVMessage result = null;
		String value = null; 
		// supply storage service 
		// test if this server is responsible for the data in the message 
		// if you are responsible for this message, and then calculate function and return the value 
		// if not, return state accordingly 

		if (statusServer.equals(ServerStatus.STOPPED)) {
			// State checks come before the range check, so a STOPPED or LOCKED node answers with
			// its state even for keys it owns.
			result = new KVMessageImp(MessageType.KV, StatusType.SERVER_STOPPED);
		} else if (statusServer.equals(ServerStatus.LOCKED)) {
			result = new KVMessageImp(MessageType.KV, StatusType.SERVER_WRITE_LOCK);
		} else if (!validateMessage(message)) {
			logger.info("Message key does not correspond to this server " + myServerInfo);
			// In place of a value and key, the reply carries the raw metadata strings that
			// fillMetadata stored.
			result = new KVMessageImp(MessageType.METADATA, myValuesMetadata, myKeysMetadata, StatusType.SERVER_NOT_RESPONSIBLE);
		} else {
			logger.info("Message corresponds to this server " + myServerInfo); 
			// Supposes that the server is started for all other situations
			if (message.getStatus().equals(StatusType.GET)) {
				// GET THE KEY
				String key = message.getKey();
				StatusType statusMessage = StatusType.GET;
				// A missing key yields GET_ERROR with an empty value rather than null.
				if (keyValueStorage.containsKey(key)) {
					statusMessage= StatusType.GET_SUCCESS;
					value = keyValueStorage.get(key);

				} else {
					statusMessage = StatusType.GET_ERROR;
					value = "";
				}

				result = new KVMessageImp(MessageType.KV,value,key,statusMessage); 

			} else if (message.getStatus().equals(StatusType.PUT)) {
				// PUT THE KEY 
				String key = message.getKey();
				StatusType statusMessage = StatusType.PUT; 
				value = message.getValue();

				// An absent value, an empty one or the literal text "null" means delete:
				// DELETE_SUCCESS if the key existed, DELETE_ERROR otherwise.
				if (value == null || value.equals("") || value.equals("null")) {
					statusMessage = StatusType.DELETE_ERROR;
					// Deletes the key 
					if (keyValueStorage.containsKey(key)) {
						keyValueStorage.remove(key);
						statusMessage = StatusType.DELETE_SUCCESS;
					}
				} else {
					// The status is chosen before put overwrites the entry: an existing key gives
					// PUT_UPDATE, a new one PUT_SUCCESS.
					if (keyValueStorage.containsKey(key)) {
						statusMessage = StatusType.PUT_UPDATE;
					} else {
						statusMessage = StatusType.PUT_SUCCESS;
					} 
					keyValueStorage.put(key, value);
				}
				result = new KVMessageImp(MessageType.KV,value,key,statusMessage);

			}
		}


		return result; 
	}




	/**
	 * Tests if the message is validate for this server 
	 * 
	 * @param message
	 * @return true if the message is validated for this server
	 * @return false if the message is not validate for this server
	 */
	private boolean validateMessage(KVMessage message) {
		logger.info("Validating Message "+ message.getKey()+" / "+message.getValue());
		// The key's hash is tested against the range hasherService holds for this node; the second
		// value logged is that range's upper bound.
		String hashKeyData = hasherService.getHash(message.getKey());
		logger.info(String.format("Hashes to compare %s and %s", hashKeyData, hasherService.getUpperHashBound())); 
		return hasherService.isHashInRange(hashKeyData);
	}



	/**
	 * Distributes data to other servers if is necessary 
	 */
	private void reallocateData() {

		// Without metadata there is no ring to look keys up in, so every key stays here.
		if (metadata.isEmpty()) {
			return; 
		} 

		logger.info("Reallocating data ... ");

		Map<String,KVMessageImp> dataToReallocate = new HashMap<String,KVMessageImp>();
		KVMessageImp message; 
		String serverInfo; 
		String currentKey, currentValue;
		for (String key: keyValueStorage.keySet()){

			// Looks up the "host:port" of the node that owns the key. Keys with no owner are
			// skipped with a warning, and keys owned here are left in place.
			serverInfo = hasherService.getServerInfo(metadata, key);
			if (serverInfo == null) {
				logger.warn("Server was not found to distribute the key " + key); 
				continue;
			} 

			if (serverInfo.equals(myServerInfo)) { // keys of this server stay here
				continue;
			}

			// One PUT_ALL message per target node collects all of that node's keys. For keys "a"
			// and "b" valued "1" and "2", it ends with key "a;b;" and value "1;2;".
			if (!dataToReallocate.containsKey(serverInfo)) {
				// Creating the message the keys for this server are appended to
				message= new KVMessageImp(MessageType.METADATA,"","",StatusType.PUT_ALL);
				message.setTo(serverInfo);
				dataToReallocate.put(serverInfo, message);
			}
			message = dataToReallocate.get(serverInfo);
			currentKey = message.getKey();
			currentValue = message.getValue();
			currentKey += escapeEntry(key) + ";";
			currentValue += escapeEntry(keyValueStorage.get(key))+";";
			message.setKey(currentKey);
			message.setValue(currentValue);

		}

		sendPutAllMessage(dataToReallocate.values());
	}


	/**
	 * send a 'PUT ALL' message to all the servers that is reponsible to data handled by this server 
	 * 
	 * @param collection 
	 */
	private void sendPutAllMessage(Collection<KVMessageImp> collection) {
		String ipaddress, port; 
		String[] tokens;
		for (KVMessageImp message : collection) {
			// getTo holds "host:port": the first token is the address and the second is the port.
			tokens = message.getTo().split(":");
			ipaddress = tokens[0];
			port = tokens[1]; 
			logger.info(String.format("Distributing data from %s to %s", myServerInfo, message.getTo()));
			ICommunication com = null;
			try {
				com = CommunicationFactory.createCommunication(port, ipaddress, true);
				com.run(); 
				// One message is read from the peer before the PUT_ALL is sent; its value is only
				// logged.
				logger.info(com.receiveMessage().getValue());
				com.sendMessage(message);
			} catch (Exception e) {
				// A failed target is logged and the loop moves on to the next one; the finally
				// block disconnects in either case.
				logger.error("Error redistributing message ",e);
			} finally {
				if (com != null) {
					com.disconnect(); 
				}
			}
		}
	}



	/**
	 * ";" ends each entry of a 'PUT ALL' message, so "%" and ";" inside keys and values are sent
	 * as "%25" and "%3B"; unescapeEntry turns them back
	 */
	private static String escapeEntry(String text) {
		// "%" is replaced first so the "%" of a new "%3B" is not escaped again: "a;5%" becomes
		// "a%3B5%25".
		return text.replace("%", "%25").replace(";", "%3B");
	}

	private static String unescapeEntry(String text) {
		// The reverse order matters: "50%3B" was sent as "50%253B", and replacing "%3B" first
		// leaves it intact, so it comes back as "50%3B", not "50;".
		return text.replace("%3B", ";").replace("%25", "%");
	}



	private void fillMetadata(String key, String value, String to) {
		
		logger.info(String.format("Server setting metadata for %s. key : %s value: %s",to, key, value));
		
		this.myServerInfo = to; 
		myKeysMetadata = key; 
		myValuesMetadata = value; 
		// The node's identity and the raw metadata strings are stored even when the key is empty;
		// only the hashed map is cleared then.
		if (key == null || key.equals("")) {
			this.metadata.clear(); 
			return;
		} 
		
		// hasherService learns this node's identity before getHashing builds a fresh map, which
		// replaces the previous one rather than merging with it.
		hasherService.setMyServerInfo(myServerInfo);
		metadata = hasherService.getHashing(key, value);
		
	}




}
