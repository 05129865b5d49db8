package uk.co.quanoren.eddev.valma.adv.utils;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathExpressionException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class XUtilsTest {

	private static final String SOURCE = "<r><a>\u00e9</a><a>2</a></r>";
	/** Wraps the document in <w p="$p">; p defaults to "none". */
	private static final String WRAP = "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
			+ "<xsl:output omit-xml-declaration='yes'/><xsl:param name='p' select=\"'none'\"/>"
			+ "<xsl:template match='/'><w p='{$p}'><xsl:copy-of select='*'/></w></xsl:template></xsl:stylesheet>";
	private static final String BROKEN = "<xsl:stylesheet version='1.0'";
	private static final Map<String, Object> PARAMS = Collections.<String, Object>singletonMap("p", "x");

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	static Document parse(String xml) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
	}

	private File file(String stylesheet) throws Exception {
		File file = folder.newFile();
		Files.write(file.toPath(), stylesheet.getBytes(UTF_8));
		return file;
	}

	private FileInputStream xslt(String stylesheet) throws Exception {
		return new FileInputStream(file(stylesheet));
	}

	@Test
	public void appliesOneStylesheet() throws Exception {
		Document doc = parse(SOURCE);
		assertEquals("<w p=\"none\"><r><a>\u00e9</a><a>2</a></r></w>", XUtils.applyXslt(doc, xslt(WRAP), "UTF-8"));
		assertEquals("<w p=\"x\"><r><a>\u00e9</a><a>2</a></r></w>", XUtils.applyXslt(doc, xslt(WRAP), PARAMS, "UTF-8"));
		Document result = XUtils.applyXslt(doc, xslt(WRAP), PARAMS);
		assertEquals("x", result.getDocumentElement().getAttribute("p"));
		assertEquals("w", XUtils.applyXslt(doc, xslt(WRAP)).getDocumentElement().getNodeName());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		XUtils.applyXsltAsStream(doc, xslt(WRAP), out, PARAMS);
		assertEquals("<w p=\"x\"><r><a>\u00e9</a><a>2</a></r></w>", out.toString("UTF-8"));
		out.reset();
		XUtils.applyXsltAsStream(new ByteArrayInputStream(SOURCE.getBytes(UTF_8)), xslt(WRAP), out);
		assertEquals("<w p=\"none\"><r><a>\u00e9</a><a>2</a></r></w>", out.toString("UTF-8"));
		assertEquals("<w p=\"none\"><r><a>\u00c3\u00a9</a><a>2</a></r></w>", XUtils.applyXsltAsString(doc, xslt(WRAP)));
		assertEquals("<w p=\"none\"><r><a>\u00c3\u00a9</a><a>2</a></r></w>", XUtils.evalXslt(doc, file(WRAP).getPath()));
	}

	@Test
	public void applyingOneStylesheetFailsSoftly() throws Exception {
		Document doc = parse(SOURCE);
		// No encoding reads the UTF-8 output as ISO-8859-1.
		assertTrue(XUtils.applyXslt(doc, xslt(WRAP), (String) null).contains("\u00c3\u00a9"));
		assertEquals("", XUtils.applyXslt(doc, xslt(BROKEN), "UTF-8"));
		assertNull(XUtils.applyXsltAsString(doc, xslt(BROKEN)));
		assertNull(XUtils.evalXslt(doc, file(BROKEN)));
	}

	@Test
	public void chainsStylesheets() throws Exception {
		String twice = "<w p=\"x\"><w p=\"x\"><r><a>\u00e9</a><a>2</a></r></w></w>";
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		XUtils.applyMultipleXslt(new ByteArrayInputStream(SOURCE.getBytes(UTF_8)), out, xslt(WRAP), xslt(WRAP));
		assertEquals(twice.replace("\"x\"", "\"none\""), out.toString("UTF-8"));
		out.reset();
		XUtils.applyMultipleXslt(new ByteArrayInputStream(SOURCE.getBytes(UTF_8)), out, PARAMS, xslt(WRAP), xslt(WRAP));
		assertEquals(twice, out.toString("UTF-8"));
		out.reset();
		XUtils.applyMultipleXslt(parse(SOURCE), out, xslt(WRAP), xslt(WRAP));
		assertEquals(twice.replace("\"x\"", "\"none\""), out.toString("UTF-8"));
	}

	@Test
	public void chainWithNoOrBrokenStylesheetWritesNothing() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		XUtils.applyMultipleXslt(new ByteArrayInputStream(SOURCE.getBytes(UTF_8)), out);
		XUtils.applyMultipleXslt(new ByteArrayInputStream(SOURCE.getBytes(UTF_8)), out, PARAMS, xslt(BROKEN));
		XUtils.applyMultipleXslt(parse(SOURCE), out, xslt(WRAP), xslt(BROKEN));
		assertEquals(0, out.size());
	}

	@Test
	public void looksUpXPath() throws Exception {
		Document doc = parse(SOURCE);
		assertEquals("\u00e9", XUtils.evalXPath(doc, "/r/a"));
		assertEquals("2", XUtils.readXMLNode(doc, "//a[2]").getTextContent());
		assertEquals(2, XUtils.readXMLNodes(doc, "//a").getLength());
	}

	@Test(expected = XPathExpressionException.class)
	public void xpathLookUpsOfBadOrUnmatchedExpression() throws Exception {
		Document doc = parse(SOURCE);
		assertNull(XUtils.evalXPath(doc, "//["));
		assertEquals("", XUtils.evalXPath(doc, "//b"));
		assertNull(XUtils.readXMLNode(doc, "//b"));
		XUtils.readXMLNode(doc, "//[");
	}

	@Test
	public void serialisesAndCopiesDom() throws Exception {
		Document doc = parse(SOURCE);
		assertTrue(XUtils.domToString(doc).endsWith(SOURCE));
		assertTrue(XUtils.domToString(doc.getDocumentElement(), ISO_8859_1).endsWith(SOURCE));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		XUtils.domToStream(doc, out);
		assertTrue(out.toString("UTF-8").endsWith(SOURCE));
		Document copy = XUtils.clone(doc);
		assertNotSame(doc, copy);
		copy.getDocumentElement().removeChild(copy.getDocumentElement().getFirstChild());
		assertTrue(XUtils.domToString(copy).endsWith("<r><a>2</a></r>"));
		assertTrue(XUtils.domToString(doc).endsWith(SOURCE));
	}

	@Test
	public void convertsCharsets() {
		assertEquals("\u00c3\u00a9", XUtils.utf8ToIso88591("\u00e9"));
		assertEquals("\u00fe\u00ff\u0000A", XUtils.utf16ToIso88591("A"));
		assertEquals("?", XUtils.changeCharset("\u20ac", ISO_8859_1, UTF_8));
	}
}
