// Stand-in: small working replacement of the maker's net.dirtt.xmlFiles library (not available); only the members polyhedron calls.
package net.dirtt.xmlFiles;

import java.io.IOException;
import java.io.Writer;

/**
 * Writes XML elements to a Writer, one a line. The caller closes the Writer.
 */
public class XMLWriter {
	private final Writer writer;

	public XMLWriter(Writer writer) {
		this.writer = writer;
	}

	/** Opens an element, e.g. the root holding the text elements. */
	public void startElement(String name) throws IOException {
		writer.write("<" + name + ">\n");
	}

	public void endElement(String name) throws IOException {
		writer.write("</" + name + ">\n");
	}

	/** Writes &lt;name&gt;text&lt;/name&gt;, the text escaped. */
	public void writeTextElement(String name, String text) throws IOException {
		String escaped = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		writer.write("<" + name + ">" + escaped + "</" + name + ">\n");
	}
}
