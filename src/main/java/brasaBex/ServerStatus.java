/*
 * States the ECS records for each ServerInfo, starting at NONE.
 */
package brasaBex;

public enum ServerStatus {
	NONE,
	ADDED,
	REMOVING,
	REMOVED,
	ERROR
}
