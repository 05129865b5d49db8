/*
 * Stand-in for the content repository's client, not the real one: the bytes written become the
 * File's content when the stream is closed.
 */
package com.eidosmedia.eom;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import EOM.File;

public class EomOutputStream extends ByteArrayOutputStream {

	private final File file;

	public EomOutputStream(File file) {
		this.file = file;
	}

	@Override
	public void close() throws IOException {
		file.write_all(toByteArray());
	}
}
