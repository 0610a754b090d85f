/*
 * The three run states of a server: stopped, started, locked.
 */
package velnoTix;

public enum ServerStatus {
	STOPPED,
	STARTED,
	LOCKED
}
