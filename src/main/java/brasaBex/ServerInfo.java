package brasaBex;

/**
 * A configured storage server and what the ECS knows of its state.
 */
public class ServerInfo {
	private String ipAddress;
	private int port;
	private ServerStatus status = ServerStatus.NONE;

	public ServerInfo(String ipAddress, int port) {
		this.ipAddress = ipAddress;
		this.port = port;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public int getPort() {
		return port;
	}

	public ServerStatus getStatus() {
		return status;
	}

	public void setStatus(ServerStatus status) {
		this.status = status;
	}

	@Override
	public String toString() {
		return ipAddress + ":" + port;
	}
}
