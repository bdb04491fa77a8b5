// Stand-in: small working replacement of the maker's net.dalmedex.icebox.utilities library (not available); only the members polyhedron calls.
package net.dalmedex.icebox.utilities;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * An element of an XML document, over the JDK's DOM.
 */
public class Node {
	private final Element element;

	private Node(Element element) {
		this.element = element;
	}

	/** Reads an XML document from the stream; gives its root element. */
	public static Node read(InputStream in) throws IOException {
		try {
			return new Node(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement());
		} catch (ParserConfigurationException | SAXException e) {
			throw new IOException(e);
		}
	}

	/** The first child element with that name, or null if there is none. */
	public Node getChild(String name) {
		for (org.w3c.dom.Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child instanceof Element && child.getNodeName().equals(name))
				return new Node((Element) child);
		}
		return null;
	}

	/** The text inside this element. */
	public String getText() {
		return element.getTextContent();
	}
}
