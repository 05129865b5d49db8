/*
 * Checks XPathUtil's lookups, node creation and document copying on a small two-element document
 * parsed by XUtilsTest.parse. A bad expression gives null from every lookup and from createNode,
 * while an unmatched one gives an empty string, a null node or an empty list.
 */
package uk.co.quanoren.eddev.valma.adv.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XPathUtilTest {

	private static final String SOURCE = "<r><a>1</a><a>2</a></r>";

	@Test
	public void looksUpXPath() throws Exception {
		Document doc = XUtilsTest.parse(SOURCE);
		// The string value of the first match is returned, so two matches give "1".
		assertEquals("1", XPathUtil.evalXPath(doc, "/r/a"));
		assertEquals("2", XPathUtil.getNodeByXPath(doc, "//a[2]").getTextContent());
		assertEquals(2, XPathUtil.getNodesByXPath(doc, "//a").getLength());
	}

	@Test
	public void lookUpsOfBadOrUnmatchedExpression() throws Exception {
		Document doc = XUtilsTest.parse(SOURCE);
		assertNull(XPathUtil.evalXPath(doc, "//["));
		assertNull(XPathUtil.getNodeByXPath(doc, "//["));
		assertNull(XPathUtil.getNodesByXPath(doc, "//["));
		assertNull(XPathUtil.createNode(doc, "//[", "b"));
		assertEquals("", XPathUtil.evalXPath(doc, "//b"));
		assertNull(XPathUtil.getNodeByXPath(doc, "//b"));
		assertEquals(0, XPathUtil.getNodesByXPath(doc, "//b").getLength());
	}

	@Test
	public void buildsDomPieces() throws Exception {
		Document doc = XUtilsTest.parse(SOURCE);
		// A new element is appended under the first matched node; the longer form also sets the
		// attribute k to v.
		XPathUtil.createNode(doc, "/r/a[1]", "b");
		XPathUtil.createNode(doc, "/r", "c", "k", "v");
		assertEquals("<r><a>1<b/></a><a>2</a><c k=\"v\"/></r>",
				XUtils.domToString(doc.getDocumentElement()).replaceFirst("^<\\?xml[^>]*>", ""));

		Element a = (Element) doc.getDocumentElement().getFirstChild();
		// create copies a into a new document; a stays owned by doc, so the source is left in
		// place.
		Document copy = XPathUtil.create(a);
		assertEquals("a", copy.getDocumentElement().getNodeName());
		assertEquals(1, copy.getDocumentElement().getElementsByTagName("b").getLength());
		assertSame(doc, a.getOwnerDocument());
		Document empty = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		// Importing into an empty document makes the imported copy its root element.
		assertEquals("1", new XPathUtil().importNode(empty, a).getDocumentElement().getTextContent());
	}
}
