/*
 * Imports an ad into the EOM repository from remote URLs restricted to http/https and configured
 * hosts. importAdvPicture streams an image into a new locked object under the dated image folder.
 * importAdv parses the ad XML with external entities disabled and runs the content XSLT plus the
 * optional metadata and system XSLTs. It then locks the existing object, writes the content and
 * sets attributes. Both methods log any failure and return null, closing streams and unlocking
 * objects in finally.
 */
package uk.co.quanoren.eddev.valma.adv.core;

import EOM.File;
import EOM.FileHelper;
import EOM.ObjectLockedByMe;

import com.eidosmedia.eom.EomOutputStream;
import com.eidosmedia.wa.util.EomDb;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.output.ByteArrayOutputStream;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;

import uk.co.quanoren.eddev.valma.adv.config.Config;
import uk.co.quanoren.eddev.valma.adv.utils.XUtils;

public class AdvImporter {
	
	private static final Logger logger = Logger.getLogger(AdvImporter.class);
	
	private Config config;
	
	public AdvImporter(Config configArg) {
		this.config = configArg;
	}
	
	/**
	 * Returns the object's serialised UUID, or null on any error. thumb reaches the content XSLT
	 * as the "thumb" parameter.
	 */
	public String importAdv(EomDb db, String objLoid, String s3Url, String thumb) {
		
		BufferedInputStream in = null;
		File file = null;
		
		try {
			// Disallowed URLs are rejected here, before any connection is opened.
			URL url = toRemoteUrl(s3Url);
			in = new BufferedInputStream(url.openStream());
						
			DocumentBuilderFactory docbf = DocumentBuilderFactory.newInstance();
			// The document comes from a remote URL: do not resolve external entities.
			docbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docbf.setExpandEntityReferences(false);
			DocumentBuilder docb = docbf.newDocumentBuilder();
			
			Document doc = docb.parse(in);
			ByteArrayOutputStream contentStream = new ByteArrayOutputStream();
			
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("thumb", thumb);
			
			// The content is buffered in memory and is written only after every transform has
			// succeeded, so a failing transform leaves the object untouched.
			XUtils.applyXsltAsStream(doc, new FileInputStream(config.getContentXsltFullPath()), contentStream, params);
			
			String meta = null;
			
			// The metadata and system transforms run only when configured. Their ISO-8859-1 string
			// output is passed as-is to set_attributes.
			if (config.getMetaXslt() != null) {
				meta = XUtils.applyXslt(doc, new FileInputStream(config.getMetaXsltFullPath()), "ISO-8859-1");
				if (logger.isDebugEnabled()) {
					logger.debug(new StringBuilder("User Metadata to set: ").append(meta)
							.toString());
				}
			}			
			
			String sys = null;
			
			if (config.getSysXslt() != null) {
				sys = XUtils.applyXslt(doc, new FileInputStream(config.getSysXsltFullPath()), "ISO-8859-1");
				if (logger.isDebugEnabled()) {
					logger.debug(new StringBuilder("System Metadata to set: ").append(sys)
							.toString());
				}
			}
		
			// The object must already exist; it is looked up by loid, not created.
			file = FileHelper.narrow(db.getFileSystemAdmin().get_object_with_uri("eom:/loids/" + objLoid));
					
			try {
				// A lock already held by this session is acceptable, so ObjectLockedByMe is
				// ignored and the write proceeds.
				file.lock();
			} catch (ObjectLockedByMe e) {
			}
			
			file.write_all(contentStream.toByteArray());
			
			if (meta != null) {
				file.set_attributes(meta);
			}
			
			if (sys != null) {
				file.set_attributes(sys);
			}
			
			return EomDb.serialiseUuid(file.get_object_info().pstate.uuid);

		} catch (Exception e) {
			logger.error("Error creating adv object", e);
		} finally {
			
			if (in != null) {
				try {
					in.close();
				} catch (IOException ioe) {				
				}
			}
			// This runs after the return value at 332 is computed. Unlock errors are swallowed so
			// they cannot replace that result.
			if (file != null) {
				try {
					file.unlock();
				} catch (Exception e) {					
				}
			}
		}
		
		return null;
	}
	
	
	/**
	 * Returns the full repository path of the new image object, which the servlet passes on as
	 * importAdv's thumb, or null on failure.
	 */
	public String importAdvPicture(EomDb db, String objLoid, String s3Url, String filename) {
		
		BufferedInputStream in = null;
		EomOutputStream eosThumbnail = null;
		File thumbFile = null;
		
		try {
			URL url = toRemoteUrl(s3Url);
			in = new BufferedInputStream(url.openStream());
		
			// The folder is derived from the current time through the %DATE% substitution in
			// imgPath.
			String folder = config.getImgPath(new Date());
			String fullpath = folder + "/" + filename;

			thumbFile = FileHelper.narrow(db.getFileSystemAdmin().create_object_with_uri(
					fullpath + "?locked"));
			
			eosThumbnail = new EomOutputStream(thumbFile);
			
			writeBuffer(in, eosThumbnail);
			
			return fullpath;

		} catch (Exception e) {
			logger.error("Error creating adv object", e);
		} finally {
			
			if (in != null) {
				try {
					in.close();
				} catch (IOException ioe) {				
				}
			}
			if (eosThumbnail != null) {
				try {
					// The nested finally makes close run even if flush throws.
					try {
						eosThumbnail.flush();
					} finally {
						eosThumbnail.close();
					}
				} catch (IOException ioe) {				
				}
			}
			if (thumbFile != null) {
				try {
					thumbFile.unlock();
				} catch (Exception e) {					
				}
			}
		}
		
		return null;
	}
	
	private URL toRemoteUrl(String spec) throws MalformedURLException {
		URL url = new URL(spec);
		String protocol = url.getProtocol();
		if (!"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol)) {
			throw new MalformedURLException("Unsupported protocol: " + protocol);
		}
		if (!config.isRemoteHost(url.getHost())) {
			throw new MalformedURLException("Host not in remoteHosts: " + url.getHost());
		}
		return url;
	}
	
	/**
	 * Copies in 1024-byte chunks until read returns -1. Neither stream is closed here; the callers
	 * close them.
	 */
	private static void writeBuffer(BufferedInputStream is, OutputStream os)
			throws IOException {
		byte[] buf = new byte[1024];
		int numRead;
		while (( numRead = is.read(buf)) != -1) {
			os.write(buf, 0, numRead);
		}
	}
	

}
