/*
 * Static helpers around JAXP: XSLT transformations from a DOM or a stream into a string, a new DOM
 * or a caller's output stream, optionally with stylesheet parameters; chains of several
 * stylesheets; XPath evaluation; charset re-decoding; and DOM serialization and copying. Each call
 * builds its own factory and transformer, so calls share no state beyond the logger. The
 * transformation methods catch and log errors and return a fallback (an empty string, null, a
 * document or the caller's stream), while readXMLNode, readXMLNodes, domToString, domToStream and
 * clone let their exceptions reach the caller.
 */
package uk.co.quanoren.eddev.valma.adv.utils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathException;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.io.output.ByteArrayOutputStream;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class XUtils {
    private final static Logger log = Logger.getLogger(XUtils.class);

    public static String applyXslt(Document item, InputStream xsltInputStream, String encoding) {
        return applyXslt(item, xsltInputStream, null,encoding);
    }

    /**
     * The transformer writes bytes in the encoding chosen by the stylesheet's output settings, and
     * those bytes are decoded here with encoding, which defaults to ISO-8859-1, so the two must
     * match for non-ASCII text: "é" written as UTF-8 bytes C3 A9 but decoded as ISO-8859-1 becomes
     * "Ã©". On a transformation error or an unknown encoding name the result stays the empty
     * string.
     */
    public static String applyXslt(Document item, InputStream xsltInputStream, Map<String, Object> params, String encoding) {
        if(encoding == null){
            encoding = "ISO-8859-1";
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        String toReturn = "";
        try {
            Source xmlSource = new DOMSource(item);
            Source xsltSource = new StreamSource(xsltInputStream);
            Result result = new StreamResult(baos);


            TransformerFactory transFact = TransformerFactory.newInstance();
            Transformer trans = transFact.newTransformer(xsltSource);
            if (params != null) {
                // Each entry becomes the value of the stylesheet's global parameter of that name,
                // overriding the default declared in the stylesheet.
                for (Map.Entry<String, Object> param : params.entrySet()
                        ) {
                    trans.setParameter(param.getKey(), param.getValue());
                }
            }
            trans.transform(xmlSource, result);
            toReturn = new String(baos.toByteArray(), encoding);
        } catch (TransformerException e) {
            log.error("Error evaluating xslt: ", e);
        } catch (UnsupportedEncodingException e) {
            log.error("Error evaluating xslt: ", e);
        }

        return toReturn;
    }

    public static Document applyXslt(Document item, InputStream xsltInputStream) {
        // The cast is needed because a bare null would match both the Map and the String
        // three-argument overloads; it selects the DOM-result form.
        return applyXslt(item, xsltInputStream, (Map<String, Object>) null);
    }

    /**
     * The empty document is created first as the DOMResult target, so a transformation error still
     * returns that document, empty or partly filled; null is returned only when the document
     * itself cannot be created.
     */
    public static Document applyXslt(Document item, InputStream xsltInputStream, Map<String, Object> params) {
        Document toReturn = null;

        try {
            toReturn = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Source xmlSource = new DOMSource(item);
            Source xsltSource = new StreamSource(xsltInputStream);
            Result result = new DOMResult(toReturn);


            TransformerFactory transFact = TransformerFactory.newInstance();
            Transformer trans = transFact.newTransformer(xsltSource);
            if (params != null) {
                for (Map.Entry<String, Object> param : params.entrySet()
                        ) {
                    trans.setParameter(param.getKey(), param.getValue());
                }
            }
            trans.transform(xmlSource, result);
        } catch (TransformerException e) {
            log.error("Error evaluating xslt: ", e);
        } catch (ParserConfigurationException e) {
            log.error("Error creating dom: ", e);
        }

        return toReturn;
    }

    public static OutputStream applyXsltAsStream(Document item, InputStream xsltInputStream, OutputStream outputStream) {
        return applyXsltAsStream(item, xsltInputStream, outputStream, null);
    }

    /**
     * Output goes straight into the caller's stream, which this method does not close; the same
     * stream is returned, whether or not the transformation succeeded.
     */
    public static OutputStream applyXsltAsStream(Document item, InputStream xsltInputStream,
                                                 OutputStream outputStream, Map<String, Object> params) {
        try {
            Source xmlSource = new DOMSource(item);
            Source xsltSource = new StreamSource(xsltInputStream);
            Result result = new StreamResult(outputStream);


            TransformerFactory transFact = TransformerFactory.newInstance();
            Transformer trans = transFact.newTransformer(xsltSource);
            if (params != null) {
                for (Map.Entry<String, Object> param : params.entrySet()
                        ) {
                    trans.setParameter(param.getKey(), param.getValue());
                }
            }
            trans.transform(xmlSource, result);
        } catch (TransformerException e) {
            log.error("Error evaluating xslt: ", e);
        }

        return outputStream;
    }

    /**
     * The transformer parses the input stream itself, so no DOM is built first and no parameters
     * are set.
     */
    public static OutputStream applyXsltAsStream(InputStream item, InputStream xsltInputStream,
                                                 OutputStream outputStream) {
        try {
            Source xmlSource = new StreamSource(item);
            Source xsltSource = new StreamSource(xsltInputStream);
            Result result = new StreamResult(outputStream);


            TransformerFactory transFact = TransformerFactory.newInstance();
            Transformer trans = transFact.newTransformer(xsltSource);

            trans.transform(xmlSource, result);
        } catch (TransformerException e) {
            log.error("Error evaluating xslt: ", e);
        }

        return outputStream;
    }

    public static String applyXsltAsString(Document item, InputStream xsltInputStream) {
        String toReturn = null;

        try {
            Source xmlSource = new DOMSource(item);
            Source xsltSource = new StreamSource(xsltInputStream);
            // Each written byte becomes one char from 0 to 255, which decodes the output as
            // ISO-8859-1; UTF-8 output of "é" thus comes back as two chars.
            OutputStream os = new OutputStream() {
                private StringBuilder string = new StringBuilder();

                @Override
                public void write(int b) throws IOException {
                    // write receives an int whose low eight bits hold the byte; masking with 0xFF
                    // keeps the value in 0..255.
                    this.string.append((char) (b & 0xFF));
                }

                @Override
                public String toString() {
                    return this.string.toString();
                }
            };
            Result result = new StreamResult(os);


            TransformerFactory transFact = TransformerFactory.newInstance();
            Transformer trans = transFact.newTransformer(xsltSource);
            trans.transform(xmlSource, result);
            // trim drops leading and trailing whitespace such as a final newline; null is returned
            // when the transformation fails.
            toReturn = os.toString().trim();

        } catch (TransformerException e) {
            log.error("Error evaluating xslt: ", e);
        }

        return toReturn;
    }

    /**
     * Runs the stylesheets as a pipeline: the input is parsed once into a DOM, every stylesheet
     * but the last writes into a fresh in-memory buffer that is parsed again as the next input,
     * and the last one writes into outputStream. With stylesheets A, B and C, A's output feeds B,
     * B's output feeds C, and only C's output reaches the stream. Each intermediate result must be
     * well-formed XML or the parse fails and is logged. With no stylesheets nothing is written;
     * with one, it writes directly to the stream.
     */
    public static OutputStream applyMultipleXslt(InputStream item, OutputStream outputStream, FileInputStream... xsltInputStream) {
        TransformerFactory transFact = TransformerFactory.newInstance();
        Result result;
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setValidating(false);
            // Do not resolve external entities from the input document
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            Source xmlSource = new DOMSource(db.parse(item));
            for (int i = 0; i < xsltInputStream.length; i++) {
                Source xsltSource = new StreamSource(xsltInputStream[i]);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                if (i != (xsltInputStream.length - 1)) {
                    result = new StreamResult(baos);
                } else {
                    result = new StreamResult(outputStream);
                }
                Transformer trans = transFact.newTransformer(xsltSource);
                trans.transform(xmlSource, result);

                // The buffer is parsed with the same builder, so the validation and entity
                // settings above also hold for every intermediate result.
                if (i < (xsltInputStream.length - 1)) {
                    byte[] bytes = baos.toByteArray();
                    if (log.isDebugEnabled()) {
                        // new String(bytes) decodes with the platform default charset; it is used
                        // only for this debug line, which the guard skips unless debug logging is
                        // on.
                        log.debug(String.format("Iteration %d: %s", i, new String(bytes)));
                    }
                    xmlSource = new DOMSource(db.parse(new ByteArrayInputStream(bytes)));
                }
            }
            return outputStream;
        } catch (TransformerException e) {
            log.error("Error evaluating xslt: ", e);
        } catch (ParserConfigurationException e) {
            log.error("Error evaluating xslt: ", e);
        } catch (SAXException e) {
            log.error("Error evaluating xslt: ", e);
        } catch (IOException e) {
            log.error("Error evaluating xslt: ", e);
            e.printStackTrace();
        }

        return outputStream;
    }

    /**
     * Same pipeline, but every entry in params is set on the transformer of each stylesheet in the
     * chain. params must not be null: it is iterated without a check, and a NullPointerException
     * is not among the caught types.
     */
    public static OutputStream applyMultipleXslt(InputStream item, OutputStream outputStream, Map<String, Object> params, FileInputStream... xsltInputStream) {
        TransformerFactory transFact = TransformerFactory.newInstance();
        Result result;
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setValidating(false);
            // Do not resolve external entities from the input document
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            Source xmlSource = new DOMSource(db.parse(item));
            for (int i = 0; i < xsltInputStream.length; i++) {
                Source xsltSource = new StreamSource(xsltInputStream[i]);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                if (i != (xsltInputStream.length - 1)) {
                    result = new StreamResult(baos);
                } else {
                    result = new StreamResult(outputStream);
                }
                Transformer trans = transFact.newTransformer(xsltSource);

                for (Map.Entry<String, Object> param : params.entrySet()
                        ) {
                    trans.setParameter(param.getKey(), param.getValue());
                }

                trans.transform(xmlSource, result);


                if (i < (xsltInputStream.length - 1)) {
                    byte[] bytes = baos.toByteArray();
                    if (log.isDebugEnabled()) {
                        log.debug(String.format("Iteration %d: %s", i, new String(bytes)));
                    }
                    xmlSource = new DOMSource(db.parse(new ByteArrayInputStream(bytes)));
                }
            }
            return outputStream;
        } catch (TransformerException e) {
            log.error("Error evaluating xslt: ", e);
        } catch (ParserConfigurationException e) {
            log.error("Error evaluating xslt: ", e);
        } catch (SAXException e) {
            log.error("Error evaluating xslt: ", e);
        } catch (IOException e) {
            log.error("Error evaluating xslt: ", e);
        }

        return outputStream;
    }

    /**
     * Chains the stylesheets as SAX filters instead of reparsing text: each stylesheet is compiled
     * into Templates and a TransformerHandler, each handler sends its events to the next one, and
     * the last handler writes to outputStream. At least one stylesheet is needed, since with none
     * th[th.length - 1] indexes -1 and throws an exception that is not caught. The cast assumes
     * the default factory supports SAX transformation.
     */
    public static OutputStream applyMultipleXslt(Document item, OutputStream outputStream, FileInputStream... xsltInputStream) {

        try {
            SAXTransformerFactory stf = (SAXTransformerFactory) TransformerFactory.newInstance();
            Templates[] templates = new Templates[xsltInputStream.length];
            TransformerHandler[] th = new TransformerHandler[xsltInputStream.length];

            for (int i = 0; i < templates.length; i++) {
                templates[i] = stf.newTemplates(new StreamSource(xsltInputStream[i]));
                th[i] = stf.newTransformerHandler(templates[i]);
            }
            for (int i = 0; i < th.length - 1; i++) {
                th[i].setResult(new SAXResult(th[i + 1]));
            }

            th[th.length - 1].setResult(new StreamResult(outputStream));

            // The no-argument transformer is an identity copy, used here only to turn the DOM into
            // SAX events for the first handler.
            Transformer t = stf.newTransformer();
            t.transform(new DOMSource(item), new SAXResult(th[0]));
            return outputStream;
        } catch (TransformerConfigurationException e) {
            log.error("Error configuring the transformation", e);
        } catch (TransformerException e) {
            log.error("Error applying the transformation", e);
        }
        return outputStream;
    }

    /**
     * A new XPath is built on each call; item is the evaluation context, typically a Node.
     * Failures are logged and give null, and the expression and its result are logged at debug
     * level either way.
     */
    public static String evalXPath(Object item, String xpathExpression) {
        String toReturn = null;

        XPath xpath = XPathFactory.newInstance().newXPath();
        try {
            XPathExpression expr = xpath.compile(xpathExpression);
            toReturn = (String) expr.evaluate(item, XPathConstants.STRING);
        } catch (XPathException xpe) {
            log.error("Error evaluating xpath expression: ", xpe);
        }
        log.debug(new StringBuilder("evalXPath(").append(xpathExpression).append("): ").append(toReturn).toString());
        return toReturn;
    }

    /**
     * Collects the output with the same byte-to-char decoding and trimming as applyXsltAsString,
     * but reads the stylesheet from a file; null is returned on failure.
     */
    public static String evalXslt(Document item, File xsltFile) {
        String toReturn = null;

        try {
            Source xmlSource = new DOMSource(item);
            Source xsltSource = new StreamSource(xsltFile);
            OutputStream os = new OutputStream() {
                private StringBuilder string = new StringBuilder();

                @Override
                public void write(int b) throws IOException {
                    this.string.append((char) (b & 0xFF));
                }

                @Override
                public String toString() {
                    return this.string.toString();
                }
            };
            Result result = new StreamResult(os);


            TransformerFactory transFact = TransformerFactory.newInstance();
            Transformer trans = transFact.newTransformer(xsltSource);
            trans.transform(xmlSource, result);
            toReturn = os.toString().trim();

        } catch (TransformerException e) {
            log.error("Error evaluating xslt: ", e);
        }

        return toReturn;
    }

    public static String evalXslt(Document item, String xsltFile) {
        return evalXslt(item, new File(xsltFile));
    }

    /**
     * Evaluates the path as a node set and returns its first node; item(0) on an empty list gives
     * null. Compile and evaluation errors are thrown to the caller.
     */
    public static Node readXMLNode(Object doc, String xpathExpression) throws XPathExpressionException {
        XPath xpath = XPathFactory.newInstance().newXPath();
        XPathExpression expr = xpath.compile(xpathExpression);
        Object result = expr.evaluate(doc, XPathConstants.NODESET);
        NodeList nodes = (NodeList) result;
        return nodes != null ? nodes.item(0) : null;
    }

    public static NodeList readXMLNodes(Object doc, String xpathExpression) throws XPathExpressionException {
        XPath xpath = XPathFactory.newInstance().newXPath();
        XPathExpression expr = xpath.compile(xpathExpression);
        Object result = expr.evaluate(doc, XPathConstants.NODESET);
        return (NodeList) result;
    }

    /**
     * Encodes the text as UTF-8 and reads each resulting byte back as one ISO-8859-1 char: ASCII
     * stays the same, while "é" (U+00E9) becomes bytes C3 A9 and so the two chars "Ã©".
     */
    public static String utf8ToIso88591(String s) {
        Charset utf8Charset = Charset.forName("UTF-8");
        Charset iso88591Charset = Charset.forName("ISO-8859-1");
        return new String(s.getBytes(utf8Charset), iso88591Charset);
    }

    /**
     * Java's UTF-16 encoder writes a big-endian byte-order mark first, so "A" becomes bytes FE FF
     * 00 41 and the result is four chars: "þ", "ÿ", a NUL char and "A".
     */
    public static String utf16ToIso88591(String s) {
        Charset utf16Charset = Charset.forName("UTF-16");
        Charset iso88591Charset = Charset.forName("ISO-8859-1");
        return new String(s.getBytes(utf16Charset), iso88591Charset);
    }

    /**
     * Same re-decoding for any pair: the text is encoded with from and its bytes are read back
     * with to.
     */
    public static String changeCharset(String s, Charset from, Charset to) {
        return new String(s.getBytes(from), to);
    }

    /**
     * An identity transformer serializes the node into a StringWriter with default XML output
     * settings.
     */
    public static String domToString(Node n) throws  TransformerException {
        TransformerFactory tf = TransformerFactory.newInstance();
        Transformer trans = tf.newTransformer();
        DOMSource source = new DOMSource(n);
        StreamResult result = new StreamResult(new StringWriter());
        trans.transform(source, result);
        return result.getWriter().toString();
    }

    public static String domToString(Node n, Charset charset) throws  TransformerException {
        TransformerFactory tf = TransformerFactory.newInstance();
        Transformer trans = tf.newTransformer();
        // Output goes to a Writer as chars, so the charset changes only the encoding named in the
        // XML declaration, not the chars in the returned string.
        trans.setOutputProperty(OutputKeys.ENCODING, charset.name());
        DOMSource source = new DOMSource(n);
        StreamResult result = new StreamResult(new StringWriter());
        trans.transform(source, result);
        return result.getWriter().toString();
    }

    /**
     * Bytes are written with the transformer's default output encoding, UTF-8 for XML output, and
     * the stream is left open.
     */
    public static void domToStream(Node n, OutputStream stream) throws  TransformerException {
        TransformerFactory tf = TransformerFactory.newInstance();
        Transformer trans = tf.newTransformer();
        DOMSource source = new DOMSource(n);
        StreamResult result = new StreamResult(stream);
        trans.transform(source, result);
    }

    /**
     * A DOMResult with no node makes the transformer create a new Document, so the returned copy
     * shares no nodes with doc.
     */
    public static Document clone(Document doc) throws TransformerException {
        TransformerFactory tfactory = TransformerFactory.newInstance();
        Transformer tx  = tfactory.newTransformer();
        DOMSource source = new DOMSource(doc);
        DOMResult result = new DOMResult();
        tx.transform(source,result);
        return (Document)result.getNode();
    }

}
