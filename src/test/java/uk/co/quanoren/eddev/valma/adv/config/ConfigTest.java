/*
 * Runs Config's command-line entry on the shipped config and digester rule files, with standard
 * output captured, and checks the printed settings line and the expanded picture folder line.
 */
package uk.co.quanoren.eddev.valma.adv.config;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

public class ConfigTest {

	@Test
	public void mainPrintsShippedConfigAndTodaysPictureFolder() throws Exception {
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		PrintStream out = System.out;
		// Output is captured as UTF-8 and decoded with the same charset below; the finally block
		// puts the real stream back even when main throws.
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			Config.main(new String[] { "WebContent/WEB-INF/config/adcms_config.xml",
					"WebContent/WEB-INF/config/adcms_digesterRule.xml" });
		} finally {
			System.setOut(out);
		}
		// \R splits on any line break, so the check holds whatever line ending main prints.
		String[] lines = printed.toString("UTF-8").split("\\R");
		assertEquals("Config [xsltFolder:/WEB-INF/xslt(relative),contentXslt:adv_content.xsl,"
				+ "metaXslt:adv_meta.xsl,sysXslt:adv_sys.xsl,imgPath:/images/adv/%DATE%,"
				+ "imgDateFormat:yyyy/MM/dd,remoteHosts:s3.amazonaws.com]", lines[0]);
		// %DATE% in imgPath becomes today's date in imgDateFormat, so the expected line is built
		// the same way at test time.
		assertEquals("/images/adv/" + new SimpleDateFormat("yyyy/MM/dd").format(new Date()), lines[1]);
	}
}
