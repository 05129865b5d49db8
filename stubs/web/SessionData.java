/*
 * Stand-in for the content repository's web session layer, a sign-in service, not the real one:
 * any non-empty skey opens a session on the repository folder named by the system property
 * eom.repository (default target/repository); a missing skey gives null. No password is checked.
 */
package web;

import java.nio.file.Paths;

import javax.servlet.http.HttpSession;

import com.eidosmedia.wa.util.EomDb;

public class SessionData {

	private static final String REPOSITORY_PROPERTY = "eom.repository";

	private final EomDb eomDb;

	private SessionData(EomDb eomDb) {
		this.eomDb = eomDb;
	}

	public static SessionData getSessionData(String skey) {
		if (skey == null || skey.isEmpty()) {
			return null;
		}
		return new SessionData(new EomDb(Paths.get(System.getProperty(REPOSITORY_PROPERTY, "target/repository"))));
	}

	public static void refresh(HttpSession session, SessionData sessionData) {
		session.setAttribute(SessionData.class.getName(), sessionData);
	}

	public EomDb getEomDb() {
		return eomDb;
	}
}
