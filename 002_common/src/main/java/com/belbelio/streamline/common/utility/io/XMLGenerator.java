package com.belbelio.streamline.common.utility.io;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import com.belbelio.utils.function.Throwing;

import gnu.trove.list.array.TByteArrayList;

/**
 * Writes an XML document, one tag at a time, in UTF-8 with one tag per line. Attributes belong to the tag
 * opened last. A tag opened by {@link #startEmptyTag(String)} has no children and closes itself; one opened
 * by {@link #startTag(String)} is closed by {@link #endTag()}. Values are written so that {@link XMLParser}
 * reads them back: booleans as "true"/"false", enums by name in lower case.
 */
public class XMLGenerator implements Closeable {
	private final @NonNull OutputStream output;
	private final @NonNull XMLStreamWriter writer;
	/** For each tag opened by startTag and not yet ended: 1 if it has children. */
	private final @NonNull TByteArrayList open = new TByteArrayList();

	/** Writes to {@code output}, which {@link #close()} closes. */
	public XMLGenerator(@NonNull OutputStream output) throws IOException {
		this.output = output;
		try {
			this.writer = XMLOutputFactory.newFactory().createXMLStreamWriter(output, "UTF-8"); //$NON-NLS-1$
		} catch (XMLStreamException e) {
			throw new IOException(e);
		}
	}

	/** @return a generator writing to {@code file} */
	public static @NonNull XMLGenerator create(@NonNull File file) throws IOException {
		return Throwing.closeIfThrows(out -> new XMLGenerator(new BufferedOutputStream(out)), new FileOutputStream(file));
	}

	private interface IWrite {
		void run() throws XMLStreamException;
	}

	private static void write(@NonNull IWrite action) throws IOException {
		try {
			action.run();
		} catch (XMLStreamException e) {
			throw new IOException(e);
		}
	}

	private void newLine() throws XMLStreamException {
		if (!open.isEmpty()) {
			open.set(open.size() - 1, (byte) 1);
		}
		writer.writeCharacters("\n" + "\t".repeat(open.size())); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** Writes the XML declaration. */
	public void startDocument() throws IOException {
		write(() -> writer.writeStartDocument("UTF-8", "1.0")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** Closes every tag still open and ends the document. */
	public void endDocument() throws IOException {
		while (!open.isEmpty()) {
			endTag();
		}
		write(() -> {
			writer.writeEndDocument();
			writer.writeCharacters("\n"); //$NON-NLS-1$
			writer.flush();
		});
	}

	/** Opens a tag that may have children, up to the matching {@link #endTag()}. */
	public void startTag(@NonNull String name) throws IOException {
		write(() -> {
			newLine();
			writer.writeStartElement(name);
		});
		open.add((byte) 0);
	}

	/** Opens a tag without children; it closes itself. */
	public void startEmptyTag(@NonNull String name) throws IOException {
		write(() -> {
			newLine();
			writer.writeEmptyElement(name);
		});
	}

	/** Closes the last tag opened by {@link #startTag(String)}. */
	public void endTag() throws IOException {
		final boolean hasChildren = open.removeAt(open.size() - 1) != 0;
		write(() -> {
			if (hasChildren) {
				writer.writeCharacters("\n" + "\t".repeat(open.size())); //$NON-NLS-1$ //$NON-NLS-2$
			}
			writer.writeEndElement();
		});
	}

	/** Adds an attribute to the tag opened last; nothing for a null value. */
	public void addAttribute(@NonNull String name, @Nullable String value) throws IOException {
		if (value != null) {
			write(() -> writer.writeAttribute(name, value));
		}
	}

	/** Adds an attribute to the tag opened last. */
	public void addAttribute(@NonNull String name, int value) throws IOException {
		addAttribute(name, Integer.toString(value));
	}

	/** Adds an attribute to the tag opened last. */
	public void addAttribute(@NonNull String name, long value) throws IOException {
		addAttribute(name, Long.toString(value));
	}

	/** Adds an attribute to the tag opened last. */
	public void addAttribute(@NonNull String name, double value) throws IOException {
		addAttribute(name, Double.toString(value));
	}

	/** Adds an attribute, "true" or "false", to the tag opened last. */
	public void addAttributeBool(@NonNull String name, boolean value) throws IOException {
		addAttribute(name, Boolean.toString(value));
	}

	/** Adds an attribute to the tag opened last, unless the value is null or empty. */
	public void addAttributeNotEmpty(@NonNull String name, @Nullable String value) throws IOException {
		if (value != null && !value.isEmpty()) {
			addAttribute(name, value);
		}
	}

	/** Adds an attribute to the tag opened last, unless the value is {@code skipValue}. */
	public void addAttributeNot(@NonNull String name, int value, int skipValue) throws IOException {
		if (value != skipValue) {
			addAttribute(name, value);
		}
	}

	/** Adds an attribute to the tag opened last, unless the value is {@code skipValue}. */
	public void addAttributeNot(@NonNull String name, boolean value, boolean skipValue) throws IOException {
		if (value != skipValue) {
			addAttributeBool(name, value);
		}
	}

	/** Adds an attribute, the constant's name in lower case, to the tag opened last, unless it is {@code skipValue}. */
	public <E extends Enum<E>> void addAttributeNot(@NonNull String name, @NonNull E value, @NonNull E skipValue)
			throws IOException {
		if (value != skipValue) {
			addAttribute(name, value.name().toLowerCase(Locale.ROOT));
		}
	}

	/** Flushes and closes the generator and its output. */
	@Override
	public void close() throws IOException {
		try {
			write(() -> {
				writer.flush();
				writer.close();
			});
		} finally {
			output.close();
		}
	}
}
