/*
 * Wraps the JAXP XPath API for DOM trees: it evaluates an expression as a string, a single node or
 * a node list, appends a new child element under the node an expression selects, and copies a node
 * into a fresh document. Every evaluating method compiles the expression with the XPath instance
 * held for the calling thread, evaluates it against the given node, and on a compile or evaluation
 * error logs a warning and returns null.
 */
package uk.co.quanoren.eddev.valma.adv.utils;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XPathUtil {
    private static final Logger logger =
            Logger.getLogger(XPathUtil.class);

    /**
     * JAXP does not require XPath objects to be thread-safe, so each thread gets its own, built
     * lazily by initialValue on its first get and then reused for every later call on that thread.
     */
    private static ThreadLocal<XPath> xPath = new ThreadLocal<XPath>() {
        @Override protected XPath initialValue() {
            return XPathFactory.newInstance().newXPath();
        }
    };

    /**
     * A path that selects nothing gives the empty string under XPath string conversion, not null;
     * null means the expression failed to compile or evaluate. For example, "count(//item)" on a
     * tree with three item elements gives "3".
     */
    public static String evalXPath(Node xmlDocument, String xpath) {
        String toReturn = null;
        try {
            XPathExpression xPathExpression = xPath.get().compile(xpath);
            toReturn = (String) xPathExpression.evaluate(xmlDocument,
                    XPathConstants.STRING);
        } catch (XPathExpressionException e) {
            logger.warn("Error evaluating xpath", e);
        }
        return toReturn;
    }

    /**
     * NODE evaluation yields the first matching node in document order, or null when nothing
     * matches.
     */
    public static Node getNodeByXPath(Node xmlDocument, String xpath) {
        Node toReturn = null;
        try {
            XPathExpression xPathExpression = xPath.get().compile(xpath);
            toReturn = (Node) xPathExpression.evaluate(xmlDocument,
                    XPathConstants.NODE);
        } catch (XPathExpressionException e) {
            logger.warn("Error evaluating xpath", e);
        }
        return toReturn;
    }

    /**
     * NODESET evaluation yields an empty list, not null, when nothing matches.
     */
    public static NodeList getNodesByXPath(Node xmlDocument, String xpath) {
        NodeList toReturn = null;
        try {
            XPathExpression xPathExpression = xPath.get().compile(xpath);
            toReturn = (NodeList) xPathExpression.evaluate(xmlDocument,
                    XPathConstants.NODESET);
        } catch (XPathExpressionException e) {
            logger.warn("Error evaluating xpath", e);
        }
        return toReturn;
    }

    /**
     * The element is created by xmlDocument, which also owns the node the path selects, so
     * appendChild accepts it as a new last child. For example, path "/root" and name "item" add an
     * empty item element at the end of root, and that element is returned.
     */
    public static Node createNode(Document xmlDocument, String xpath, String name) {
        Element el = null;
        try {
            XPathExpression xPathExpression = xPath.get().compile(xpath);
            Node node = (Node) xPathExpression.evaluate(xmlDocument,
                    XPathConstants.NODE);
            el = xmlDocument.createElement(name);
            node.appendChild(el);
        } catch (XPathExpressionException e) {
            logger.warn("Error evaluating xpath", e);
        }
        return el;
    }

    public static Node createNode(Document xmlDocument, String xpath, String name, String attributeName, String attributeValue) {
        Element el = null;
        try {
            XPathExpression xPathExpression = xPath.get().compile(xpath);
            Node node = (Node) xPathExpression.evaluate(xmlDocument,
                    XPathConstants.NODE);
            el = xmlDocument.createElement(name);
            // The attribute is set before the element is attached, so the returned element is
            // complete when it joins the tree.
            el.setAttribute(attributeName, attributeValue);
            node.appendChild(el);
        } catch (XPathExpressionException e) {
            logger.warn("Error evaluating xpath", e);
        }
        return el;
    }

    /**
     * importNode with deep set to true copies the node and all its descendants into the new
     * document, leaving the source tree unchanged; the copy becomes the document element. On a
     * parser configuration error the failure is logged and null is returned.
     */
    public static Document create(Node node) {
        Document doc = null;
        try {
            doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Node newNode = doc.importNode(node, true);
            doc.appendChild(newNode);
        } catch (ParserConfigurationException e) {
            logger.error("Error creating sysAttribute structure");
        }
        return doc;
    }

    /**
     * A document holds at most one document element, so doc must not already have one when node is
     * an element.
     */
    public Document importNode(Document doc, Node node){
        doc.appendChild(doc.importNode(node, true));
        return doc;
    }
}
