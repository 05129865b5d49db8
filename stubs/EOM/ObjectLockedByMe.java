/*
 * Stand-in for the content repository's client, not the real one: thrown by File.lock() when the
 * caller already holds the lock.
 */
package EOM;

public class ObjectLockedByMe extends Exception {

	private static final long serialVersionUID = 1L;
}
