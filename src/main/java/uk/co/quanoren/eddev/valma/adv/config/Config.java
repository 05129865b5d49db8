/*
 * Holds the importer settings, which a Commons Digester rule file fills through the setters, and
 * is shared through the servlet context. It resolves the XSLT file paths either as given or
 * through the servlet context's real path. It builds dated image folder paths by replacing %DATE%
 * and checks hosts against a whitespace-separated list. For relative paths, setApplicationContext
 * must be called before any of the *FullPath getters.
 */
package uk.co.quanoren.eddev.valma.adv.config;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import javax.servlet.ServletContext;

import org.apache.commons.digester.Digester;
import org.apache.commons.digester.xmlrules.DigesterLoader;
import org.xml.sax.SAXException;

public class Config {

	/**
	 * ConfigInitializer stores the parsed instance under this attribute key, and the servlet reads
	 * it back from the same key.
	 */
	public static final String CONTEXT_NAME = "AdvImporter_CONFIG";

	private String xsltFolder;
	/**
	 * When true, getPath joins xsltFolder and the file name directly; when false, the joined path
	 * is resolved through the servlet context.
	 */
	private boolean absPath = false;
	private String contentXslt;
	private String metaXslt;
	private String sysXslt;

	/**
	 * May contain %DATE% placeholders, which getImgPath(Date) replaces with the formatted date.
	 */
	private String imgPath;

	private String imgDateFormat;

	private String remoteHosts;
	
	private ServletContext applicationContext;

	/**
	 * SimpleDateFormat is not thread-safe, so each thread gets its own formatter. The field is
	 * volatile because getImgPath creates it lazily with double-checked locking.
	 */
	private volatile ThreadLocal<SimpleDateFormat> sdf;

	public String getXsltFolder() {
		return xsltFolder;
	}

	public void setXsltFolder(String xsltFolder) {
		this.xsltFolder = xsltFolder;
	}

	public boolean isAbsPath() {
		return absPath;
	}

	public void setAbsPath(boolean absPath) {
		this.absPath = absPath;
	}

	public String getContentXslt() {
		return contentXslt;
	}

	public void setContentXslt(String contentXslt) {
		this.contentXslt = contentXslt;
	}

	public String getContentXsltFullPath() {
		return getPath(contentXslt);
	}

	public String getMetaXslt() {
		return metaXslt;
	}

	public void setMetaXslt(String metaXslt) {
		this.metaXslt = metaXslt;
	}
	
	public String getMetaXsltFullPath() {
		return getPath(metaXslt);
	}
	

	public String getSysXslt() {
		return sysXslt;
	}

	public void setSysXslt(String sysXslt) {
		this.sysXslt = sysXslt;
	}
	
	public String getSysXsltFullPath() {
		return getPath(sysXslt);
	}

	public String getImgPath() {
		return imgPath;
	}

	/**
	 * imgDateFormat is read only when a thread first builds its formatter, so later changes do not
	 * reach threads that already have one. A null format falls back to the locale's default
	 * pattern.
	 */
	public String getImgPath(Date d) {
		if (sdf == null) {
			synchronized (this) {
				if (sdf == null) {
					// If the config date format wasn't set, use the system's one.
					this.sdf = new ThreadLocal<SimpleDateFormat>() {
						@Override
						protected SimpleDateFormat initialValue() {
							if (imgDateFormat != null) {
								// Destination date format.
								return new SimpleDateFormat(imgDateFormat);
							}
							return new SimpleDateFormat();
						}
					};
				}
			}
		}
		String date = sdf.get().format(d);
		// The formatted date is used as a regex replacement string, so a '$' or '\' in it would be
		// treated specially. An unset imgPath throws NullPointerException here.
		return imgPath.replaceAll("%DATE%", date);
	}

	public void setImgPath(String imgPath) {
		this.imgPath = imgPath;
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Config [").append("xsltFolder:").append(xsltFolder)
				.append(absPath ? "(absolute)" : "(relative)").append(",")
				.append("contentXslt:").append(contentXslt).append(",")
				.append("metaXslt:").append(metaXslt).append(",")
				.append("sysXslt:").append(sysXslt).append(",")
				.append("imgPath:").append(imgPath).append(",")
				.append("imgDateFormat:").append(imgDateFormat).append(",")
				.append("remoteHosts:").append(remoteHosts)
				.append("]");
		return sb.toString();
	}

	public String getImgDateFormat() {
		return imgDateFormat;
	}

	public void setImgDateFormat(String imgDateFormat) {
		this.imgDateFormat = imgDateFormat;
	}
	
	public void setRemoteHosts(String remoteHosts) {
		this.remoteHosts = remoteHosts;
	}

	/** Whether the host is one of the space-separated remoteHosts, which the ads may be fetched from. */
	public boolean isRemoteHost(String host) {
		// Both the list and the host are lower-cased, and the list is split on runs of whitespace.
		// For example, "a.example.com  B.example.com" matches the host "b.EXAMPLE.com". A null
		// host throws NullPointerException.
		return remoteHosts != null
				&& Arrays.asList(remoteHosts.toLowerCase().split("\\s+")).contains(host.toLowerCase());
	}

	public void setApplicationContext(ServletContext context) {
		this.applicationContext = context;
	}
	
	/**
	 * With absPath false this needs applicationContext to be set. getRealPath may return null if
	 * the container cannot map the path.
	 */
	private String getPath(String basePath) {
		if (absPath) {
			return xsltFolder + "/" + basePath;
		}
		return applicationContext.getRealPath(xsltFolder + "/" + basePath);
	}

	/**
	 * Parses a config file with a rules file for a manual check. The arguments are used only when
	 * at least two are given; otherwise fixed fallback paths are used.
	 */
	public static void main(String[] args) throws IOException, SAXException {

		File input = new File(args.length > 1 ? args[0] :
				"C:/workspaces/Acme/AdvImporter/WebContent/WEB-INF/config/advConfig.xml");
		File rules = new File(args.length > 1 ? args[1] :
				"C:/workspaces/Acme/AdvImporter/WebContent/WEB-INF/config/digesterRule.xml");

		Digester digester = DigesterLoader.createDigester(rules.toURI().toURL());

		Config config = (Config) digester.parse(input);

		System.out.println(config.toString());
		System.out.println(config.getImgPath(new Date()));
	}
}
