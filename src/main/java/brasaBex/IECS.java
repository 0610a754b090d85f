/*
 * Commands to initialize, start, stop, shut down, grow and shrink a server set.
 */
package brasaBex;

public interface IECS {

	public boolean initServer(int count);

	public void start();

	public void stop();

	public void shutDown();

	public void addNode() throws Exception;

	public void removeNode();
}
