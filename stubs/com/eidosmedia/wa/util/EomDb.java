/*
 * Stand-in for the content repository's client, not the real one: a connection to the
 * repository folder on this machine.
 */
package com.eidosmedia.wa.util;

import java.nio.file.Path;
import java.util.UUID;

import EOM.FileSystemAdmin;

public class EomDb {

	private final FileSystemAdmin admin;

	public EomDb(Path root) {
		this.admin = new FileSystemAdmin(root);
	}

	public FileSystemAdmin getFileSystemAdmin() {
		return admin;
	}

	public static String serialiseUuid(UUID uuid) {
		return uuid.toString();
	}
}
