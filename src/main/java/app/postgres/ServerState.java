/*
 * Lifecycle states of the local server, from not installed through running to crashed.
 */
package app.postgres;

public enum ServerState {
	NOT_INSTALLED,
	NOT_INITIALIZED,
	STOPPED,
	STARTING,
	RUNNING,
	STOPPING,
	CRASHED
}
