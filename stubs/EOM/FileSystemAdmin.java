/*
 * Stand-in for the content repository's client, not the real one: finds and creates objects as
 * files under the repository folder. "eom:/loids/<loid>" is the file loids/<loid> there.
 */
package EOM;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public class FileSystemAdmin {

	private static final String LOIDS = "eom:/loids/";
	private static final String LOCKED = "?locked";

	private final Path root;

	public FileSystemAdmin(Path root) {
		this.root = root;
	}

	public Object get_object_with_uri(String uri) throws IOException {
		Path path = uri.startsWith(LOIDS)
				? root.resolve("loids").resolve(uri.substring(LOIDS.length())) : resolve(uri);
		if (!Files.isRegularFile(path)) {
			throw new FileNotFoundException("No object " + uri);
		}
		return new File(path, false);
	}

	/** Makes the object and its parent folders; "?locked" hands it back locked. */
	public Object create_object_with_uri(String uri) throws IOException {
		boolean locked = uri.endsWith(LOCKED);
		Path path = resolve(locked ? uri.substring(0, uri.length() - LOCKED.length()) : uri);
		Files.createDirectories(path.getParent());
		Files.createFile(path);
		return new File(path, locked);
	}

	private Path resolve(String path) {
		return root.resolve(path.replaceFirst("^/+", ""));
	}
}
