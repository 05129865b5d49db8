/*
 * Handles one import request: it resolves the session's repository connection, decodes the ad URL
 * and thumbnail URL, imports the thumbnail first and then the ad content. The body is a single
 * space on success; any failure sends a 500 error. The Config comes from the servlet context
 * attribute set by ConfigInitializer, read once in init. POST is handled exactly like GET.
 */
package uk.co.quanoren.eddev.valma.adv.ui;

import com.eidosmedia.wa.util.EomDb;

import java.io.IOException;
import java.net.URL;
import java.net.URLDecoder;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

import uk.co.quanoren.eddev.valma.adv.config.Config;
import uk.co.quanoren.eddev.valma.adv.core.AdvImporter;

import web.SessionData;

public class AdvImporterServlet extends HttpServlet {
	
	private static final Logger logger = Logger.getLogger(AdvImporterServlet.class);
	
	private static final long serialVersionUID = 1L;
	private Config config;
	
	
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException,
			IOException {
		
		String skey = request.getParameter("skey");
		String objLoid = request.getParameter("eomid");
		
		if (logger.isDebugEnabled()) {
			logger.debug(new StringBuilder("Request received. loid: ").append(objLoid)
					.toString());
		}
        		
        // The skey parameter selects the session data that supplies the EomDb connection used for
        // both imports.
        SessionData sdata = SessionData.getSessionData(skey);
        SessionData.refresh(request.getSession(), sdata);
		EomDb db = sdata.getEomDb();
		
		// getParameter has already decoded the values once; they are decoded again with the
		// request charset, or UTF-8 if none is set. A missing s3url or thumb makes decode throw
		// outside the try below.
		String enc = request.getCharacterEncoding() != null ? request
				.getCharacterEncoding() : "UTF-8";		
		String s3Url = URLDecoder.decode(request.getParameter("s3url"), enc);
		String s3ImgUrl = URLDecoder.decode(request.getParameter("thumb"), enc);
		
		if (logger.isDebugEnabled()) {
			logger.debug(new StringBuilder("s3Url: ").append(s3Url)
					.append(", thumb: ").append(s3ImgUrl)
					.toString());
		}
		
		try {
			
			AdvImporter importer = new AdvImporter(this.config);
			
			String ext = null;
			// The extension comes from the last path segment. For example, ".../img/ad.jpg" gives
			// "ad.jpg" and ".jpg", while ".../img/ad" has no dot and gets ".png".
			String imgName = new URL(s3ImgUrl).getPath();
			imgName = imgName.substring(imgName.lastIndexOf("/") + 1);
			if (imgName.lastIndexOf(".") != -1) {
				ext = imgName.substring(imgName.lastIndexOf("."));
			} else {
				ext = ".png";
			}
			
			// Loid 42 with ".jpg" gives "42_<current millis>.jpg"; the timestamp keeps repeated
			// imports for one loid distinct.
			String imgFilename = objLoid + "_" + System.currentTimeMillis() + ext;
			String imgFullPath = importer.importAdvPicture(db, objLoid, s3ImgUrl, imgFilename);
			// The content import runs only if the picture import succeeded, so a failed picture
			// leaves uuid null and leads to a 500.
			String uuid = imgFullPath != null ? importer.importAdv(db, objLoid, s3Url, imgFullPath) : null;
					
			if (uuid != null) {
				
				if (logger.isDebugEnabled()) {
					logger.debug(new StringBuilder("Content filled, object uuid: ")
							.append(uuid).toString());
				}
				
				response.getWriter().print(" ");
			} else {
				logger.error("Error filling object with loid: " + objLoid);
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
		} catch (Exception e) {
			logger.error("Error filling object with loid: " + objLoid, e);
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}

	protected void doPost(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		doGet(request,response);
	}
	
	/**
	 * config stays null here if ConfigInitializer failed to publish it.
	 */
	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		
		this.config = (Config) config.getServletContext().getAttribute(
				Config.CONTEXT_NAME);		
	}
	
}
