package uk.co.quanoren.eddev.valma.adv.ui;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.ServletContextEvent;

import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import uk.co.quanoren.eddev.valma.adv.config.Config;
import uk.co.quanoren.eddev.valma.adv.config.ConfigInitializer;

/** The web application as the container runs it from WebContent, with the ad served on 127.0.0.1. */
public class AdvImporterWebAppTest {

	/**
	 * Body for every path not ending in .png; its title and advertiser are later looked for in the
	 * stored content, metadata and props.
	 */
	private static final String AD = "<adv id=\"7\"><title>Summer sale</title>"
			+ "<advertiser>Acme</advertiser><text>Half price.</text></adv>";
	/**
	 * Body for .png paths; the stored picture must equal these bytes exactly.
	 */
	private static final byte[] PICTURE = { (byte) 0x89, 'P', 'N', 'G', 1, 2, 3 };
	/** Today's picture folder in the repository, as the shipped imgPath and imgDateFormat give it. */
	private static final String FOLDER = "images/adv/" + new SimpleDateFormat("yyyy/MM/dd").format(new Date());

	private static Path repository;
	private static HttpServer remote;
	private static Server server;
	private static WebAppContext app;
	private static String remoteUrl;
	private static String importUrl;

	@BeforeClass
	public static void start() throws Exception {
		repository = Files.createTempDirectory("repository");
		// get_object_with_uri fails when the file does not exist, so every object an import writes
		// is created empty first.
		Files.createDirectories(repository.resolve("loids"));
		Files.createFile(repository.resolve("loids/ad1"));
		Files.createFile(repository.resolve("loids/ad2"));
		Files.createFile(repository.resolve("loids/ad3"));
		Files.createFile(repository.resolve("loids/ad4"));
		// SessionData opens the repository at this property, so it must be set before any request
		// reaches the app.
		System.setProperty("eom.repository", repository.toString());

		// Port 0 lets the system choose a free port, read back afterwards for remoteUrl.
		remote = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		remote.createContext("/", exchange -> {
			// getPath excludes the query string, so /pic.png?v=2 still gets the picture, while
			// /pic gets the ad XML.
			byte[] body = exchange.getRequestURI().getPath().endsWith(".png") ? PICTURE : AD.getBytes(UTF_8);
			// Giving the exact length sends a fixed-length response.
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		remote.start();
		remoteUrl = "http://127.0.0.1:" + remote.getAddress().getPort();

		server = new Server(new InetSocketAddress("127.0.0.1", 0));
		app = new WebAppContext("WebContent", "/AdvImporter");
		// Classes come from the test classpath first, so the Config the webapp stores is the same
		// class this test casts to; otherwise the cast would throw ClassCastException.
		app.setParentLoaderPriority(true);
		server.setHandler(app);
		server.start();
		// The ads of these tests come from this machine.
		((Config) app.getServletContext().getAttribute(Config.CONTEXT_NAME)).setRemoteHosts("127.0.0.1");
		// The connector's local port is known only after start, because the server was bound to
		// port 0.
		importUrl = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort()
				+ "/AdvImporter/import?skey=key";
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
		remote.stop(0);
	}

	private static String importAd(String eomid, String s3url, String thumb) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(
				importUrl + "&eomid=" + eomid + "&s3url=" + s3url + "&thumb=" + thumb).openConnection();
		// A failed status comes back as its number in text, so tests compare "500" with the same
		// call that returns a body.
		if (connection.getResponseCode() != 200) {
			return String.valueOf(connection.getResponseCode());
		}
		return IOUtils.toString(connection.getInputStream(), UTF_8);
	}

	private static String read(String object) throws IOException {
		// ISO-8859-1 maps each byte to one char, so any file content reads without decoding
		// errors.
		return new String(Files.readAllBytes(repository.resolve(object)), ISO_8859_1);
	}

	private static File[] pictures(String eomid) {
		// Pictures are named <eomid>_<digits>.<ext>; the underscore keeps ad1 from matching ad10.
		// listFiles returns null if the folder is missing.
		return repository.resolve(FOLDER).toFile().listFiles((dir, name) -> name.startsWith(eomid + "_"));
	}

	@Test
	public void startPutsShippedConfigIntoContext() {
		Config config = (Config) app.getServletContext().getAttribute(Config.CONTEXT_NAME);
		assertEquals("/images/adv/%DATE%", config.getImgPath());
		assertEquals("yyyy/MM/dd", config.getImgDateFormat());
		// The full paths must resolve to real stylesheet files under WebContent.
		assertTrue(new File(config.getContentXsltFullPath()).isFile());
		assertTrue(new File(config.getMetaXsltFullPath()).isFile());
		assertTrue(new File(config.getSysXsltFullPath()).isFile());
	}

	@Test
	public void startWithMissingOrBrokenConfigSetsNoConfig() throws Exception {
		Path root = Files.createTempDirectory("webroot");
		// Only the digester rule is copied, so the first initialisation finds no adcms_config.xml.
		Path folder = Files.createDirectories(root.resolve("WEB-INF/config"));
		Files.copy(Paths.get("WebContent/WEB-INF/config/adcms_digesterRule.xml"),
				folder.resolve("adcms_digesterRule.xml"));
		// The handler is never started; it only supplies a servlet context rooted at the temporary
		// folder.
		ContextHandler context = new ContextHandler();
		context.setResourceBase(root.toString());

		new ConfigInitializer().contextInitialized(new ServletContextEvent(context.getServletContext()));
		assertNull(context.getServletContext().getAttribute(Config.CONTEXT_NAME));

		// A truncated config file now exists, so the second initialisation fails on parsing
		// instead.
		Files.write(folder.resolve("adcms_config.xml"), "<config><imgPath>".getBytes(UTF_8));
		new ConfigInitializer().contextInitialized(new ServletContextEvent(context.getServletContext()));
		assertNull(context.getServletContext().getAttribute(Config.CONTEXT_NAME));
	}

	@Test
	public void importStoresPictureAndFillsObject() throws Exception {
		// A successful import answers with a single space.
		assertEquals(" ", importAd("ad1", remoteUrl + "/ad.xml", remoteUrl + "/pic.png"));

		File[] pictures = pictures("ad1");
		assertEquals(1, pictures.length);
		assertTrue(pictures[0].getName().matches("ad1_\\d+\\.png"));
		assertArrayEquals(PICTURE, Files.readAllBytes(pictures[0].toPath()));

		String content = read("loids/ad1");
		assertTrue(content, content.contains("<headline>Summer sale</headline>"));
		// The content points at the picture by its web path: a slash, FOLDER, a slash, then the
		// file name.
		assertTrue(content, content.contains("src=\"/" + FOLDER + "/" + pictures[0].getName() + "\""));
		// set_attributes writes each attributes XML beside the object as <object>.<root>.xml.
		assertTrue(read("loids/ad1.metadata.xml").contains("<advertiser>Acme</advertiser>"));
		assertTrue(read("loids/ad1.props.xml").contains("<name>Summer sale</name>"));
	}

	@Test
	public void pictureExtensionComesFromLastPathSegment() throws Exception {
		assertEquals(" ", importAd("ad3", remoteUrl + "/ad.xml", remoteUrl + "/pic.png?v=2"));
		// /pic has no extension, yet the stored name is still expected to end in .png.
		assertEquals(" ", importAd("ad4", remoteUrl + "/ad.xml", remoteUrl + "/pic"));
		assertTrue(pictures("ad3")[0].getName().matches("ad3_\\d+\\.png"));
		assertTrue(pictures("ad4")[0].getName().matches("ad4_\\d+\\.png"));
	}

	@Test
	public void failedImportAnswers500() throws Exception {
		// No file loids/unknown exists, so the object lookup fails.
		assertEquals("500", importAd("unknown", remoteUrl + "/ad.xml", remoteUrl + "/pic.png"));
		assertEquals("500", importAd("ad2", "file:///etc/hostname", remoteUrl + "/pic.png"));
		String localhost = remoteUrl.replace("127.0.0.1", "localhost");
		assertEquals("500", importAd("ad2", localhost + "/ad.xml", localhost + "/pic.png"));
		assertEquals("", read("loids/ad2"));
	}
}
