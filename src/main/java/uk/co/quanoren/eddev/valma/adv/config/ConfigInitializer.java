/*
 * Runs once at web application startup: it parses the WEB-INF config XML with its Digester rules
 * file, gives the resulting Config the servlet context and publishes it under Config.CONTEXT_NAME.
 * An I/O or parse failure is only logged. In that case no attribute is set, and servlets reading
 * it get null.
 */
package uk.co.quanoren.eddev.valma.adv.config;

import java.io.File;
import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.commons.digester.Digester;
import org.apache.commons.digester.xmlrules.DigesterLoader;
import org.apache.log4j.Logger;
import org.xml.sax.SAXException;

public class ConfigInitializer implements ServletContextListener {

	private static Logger logger = Logger.getLogger(ConfigInitializer.class);

	public void contextDestroyed(ServletContextEvent event) {

	}

	public void contextInitialized(ServletContextEvent event) {

		ServletContext context = event.getServletContext();

		if (logger.isInfoEnabled()) {
			logger.info("BEGIN STARTUP, INIT CONFIG");
		}

		try {
			File input = new File(context.getRealPath("/WEB-INF/config/adcms_config.xml"));
			
			File rules = new File(
					context.getRealPath("/WEB-INF/config/adcms_digesterRule.xml"));

			Digester digester = DigesterLoader.createDigester(rules.toURI()
					.toURL());

			Config config = (Config) digester.parse(input);
						
			// This must come before any XSLT path is resolved, because relative paths go through
			// the context's getRealPath.
			config.setApplicationContext(context);
			context.setAttribute(Config.CONTEXT_NAME, config);
			logger.info("Servlet initialized: ");
			logger.info(config);
		} catch (IOException e) {
			logger.error("Error opening config file", e);
		} catch (SAXException e) {
			logger.error("Error parsing config file", e);
		}
	}

}
