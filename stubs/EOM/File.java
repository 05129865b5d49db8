/*
 * Stand-in for the content repository's client, not the real one: a repository object is a file
 * under the repository folder on this machine, and each attributes XML set on it lies beside it.
 */
package EOM;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class File {

	public static class PersistentState {
		public UUID uuid;
	}

	public static class ObjectInfo {
		public PersistentState pstate = new PersistentState();
	}

	private final Path path;
	private boolean locked;

	File(Path path, boolean locked) {
		this.path = path;
		this.locked = locked;
	}

	public void lock() throws ObjectLockedByMe {
		if (locked) {
			throw new ObjectLockedByMe();
		}
		locked = true;
	}

	public void unlock() {
		locked = false;
	}

	public void write_all(byte[] content) throws IOException {
		Files.write(path, content);
	}

	/** Keeps one attributes XML per root element name, as <object>.<root>.xml. */
	public void set_attributes(String xml) throws Exception {
		Document attributes = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader(xml)));
		String encoding = attributes.getXmlEncoding() != null ? attributes.getXmlEncoding() : "UTF-8";
		String kind = attributes.getDocumentElement().getNodeName();
		Files.write(path.resolveSibling(path.getFileName() + "." + kind + ".xml"), xml.getBytes(encoding));
	}

	public ObjectInfo get_object_info() {
		ObjectInfo info = new ObjectInfo();
		info.pstate.uuid = UUID.nameUUIDFromBytes(
				path.toAbsolutePath().normalize().toString().getBytes(StandardCharsets.UTF_8));
		return info;
	}
}
