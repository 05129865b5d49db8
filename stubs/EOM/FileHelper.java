/*
 * Stand-in for the content repository's client, not the real one: narrows an object reference
 * that the FileSystemAdmin gave to a File.
 */
package EOM;

public class FileHelper {

	public static File narrow(Object object) {
		return (File) object;
	}
}
