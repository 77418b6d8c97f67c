package com.belbelio.streamline.report.model;

import com.belbelio.streamline.common.CommonPlugin;
import com.belbelio.streamline.common.model.InvalidVersionException;
import com.belbelio.streamline.common.model.VariableReplacerConstants;
import com.belbelio.streamline.common.utility.io.XMLGenerator;
import com.belbelio.streamline.common.utility.io.XMLParser;
import com.belbelio.streamline.report.model.topology.IClustersInfo;
import com.belbelio.utils.NullChecking;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.eclipse.jdt.annotation.NonNull;

/**
 * This class provides mapping from variables e.g. <code>&manual</code> to system paths.
 * The path tags will be replaced on the fly by the models that support the interface.
 *
 * The user can read and write this as XML. See {@link #writeXML(OutputStream)}.
 */
public class VariableReplacer {
	/**
	 * The file name is shared by readXML and getOutPutStream, so a file written through that
	 * stream is found again by readXML.
	 */
	private static final String VARIABLE_REPLACEMENT_XML = "variable_replacement.xml"; //$NON-NLS-1$
	private static final String TAG_VARIABLES = "variables"; //$NON-NLS-1$
	private static final String TAG_VARIABLE = "variable"; //$NON-NLS-1$
	private static final String ATTR_VERSION = "version"; //$NON-NLS-1$
	private static final String ATTR_TARGET = "target"; //$NON-NLS-1$
	private static final String ATTR_REPLACEMENT = "replacement"; //$NON-NLS-1$
	private static final int CURRENT_VERSION = 1;
	/**
	 * Values are never null, because addVariable rejects null before every put. Iteration order is
	 * the HashMap's, so replace and writeXML visit variables in no fixed order.
	 */
	private final @NonNull Map<@NonNull String, @NonNull String> mVariableMap = new HashMap<>();

	/**
	 * Add a variable mapping from <code>variable</code> to <code>replacement</code>.
	 *
	 * @param variable     the variable string including the preamble e.g. <code>&manual</code>
	 * @param replacement  the value that it will be replaced by.
	 */
	public synchronized void addVariable(String variable, String replacement) {
		// Null input is dropped silently. readXML relies on this when an attribute is absent.
		if ((variable == null) || (replacement == null)) {
			return;
		}
		// Don't allow a trivial recursion loop to be created
		if (replacement.contains(variable)) {
			return;
		}
		if ((variable.length() == 0) || (replacement.length() == 0)) {
			// Don't allow zero length strings
			return;
		}
		// A repeated variable overwrites its earlier replacement, so the last one added wins.
		mVariableMap.put(variable, replacement);
	}

	/**
	 * Read in the variable XML from given location.
	 *
	 * @param dir The directory containing the <code>variable_replacement.xml</code> to read.
	 */
	public void readXML(File dir) {
		// Entries read here are added to the current map, which is not cleared first.
		try (XMLParser xml = XMLParser.create(new File(dir, VARIABLE_REPLACEMENT_XML))) {
			String parentMarker = null;
			String tag;
			while ((tag = xml.nextTag()) != null) {
				if (TAG_VARIABLES.equals(tag)) {
					parentMarker = xml.getMarker();
					// A missing version attribute reads as 0 and is accepted. writeXML never
					// writes one, so files it produces always pass this check.
					int version = xml.getIntegerAttribute(ATTR_VERSION, 0);
					if (version > CURRENT_VERSION) {
						throw InvalidVersionException.createReportDirectoryVersionTooNewException();
					}
					// Only children of the variables tag are visited here. Other tags are skipped
					// without being read.
					while ((tag = xml.nextTag(parentMarker)) != null) {
						if (TAG_VARIABLE.equals(tag)) {
							String target = xml.getAttribute(ATTR_TARGET);
							String replacement = xml.getAttribute(ATTR_REPLACEMENT);
							// File entries go through the same filters as direct calls, so a null,
							// empty or self-containing entry is dropped.
							addVariable(target, replacement);
						} else {
							xml.skip();
						}
					}
				} else {
					xml.skip();
				}
			}
		} catch (FileNotFoundException e) {
			// Ignore as there's no file to read from
		} catch (InvalidVersionException e) {
			CommonPlugin.warning(e);
		} catch (Exception e) {
			CommonPlugin.error(e);
		}
	}

	/**
	 * Do a replacement on a given String for all variables currently known.
	 *
	 * @param input the String to do the replacement on.
	 * @return      the replaced String
	 */
	public synchronized @NonNull String replace(@NonNull String input) {
		String output = input;
		Set<@NonNull String> keys = mVariableMap.keySet();
		boolean searching = true;
		int passes = 0;
		// The scan repeats until no variable occurs, so a replacement that contains another
		// variable is expanded too. For example, with &a -> "&b/x" and &b -> "/root", "&a" becomes
		// "/root/x" in either iteration order. Passes are capped at one more than the number of
		// variables, which covers any chain without a cycle and ends variables that refer to each other.
		while (searching && passes++ <= keys.size()) {
			searching = false;
			for (String variable : keys) {
				if (output.contains(variable)) {
					// The value is never null here (see addVariable).
					output = output.replace(variable, NullChecking.neverNull(mVariableMap.get(variable)));
					searching = true;
				}
			}
		}
		return output;
	}

	/**
	 * Write out the variable XML to given data {@link OutputStream}.
	 *
	 * @param os the output stream to write XML to.
	 */
	public void writeXML(@NonNull OutputStream os) {
		try (XMLGenerator xml = new XMLGenerator(os)) {
			xml.startDocument();
			xml.startTag(TAG_VARIABLES);
			for (String variable : mVariableMap.keySet()) {
				xml.startEmptyTag(TAG_VARIABLE);
				xml.addAttribute(ATTR_TARGET, variable);
				// These attribute names are the ones readXML reads back.
				xml.addAttribute(ATTR_REPLACEMENT, mVariableMap.get(variable));
			}
			xml.endTag();
			xml.endDocument();
		} catch (Exception e) {
			// Write failures are logged and not thrown to the caller.
			CommonPlugin.error(e);
		}
	}

	/**
	 * Get the {@link FileOutputStream} used to write out the variable XML to.
	 *
	 * @param dir location to place <code>variable_replacement.xml</code>
	 * @return an {@link FileOutputStream} that can be used to write that file
	 */
	public static @NonNull OutputStream getOutPutStream(@NonNull File dir) throws FileNotFoundException {
		// FileOutputStream truncates an existing file.
		return new FileOutputStream(new File(dir, VARIABLE_REPLACEMENT_XML));
	}

	/**
	 * Each cluster id gets two variables, and both map to the same human name. A null or empty
	 * name adds neither.
	 */
	public void createClusterVariables(@NonNull IClustersInfo clusters) {
		for (int id : clusters.getClusterNames().keys()) {
			String human = clusters.getClusterHumanName(id);
			addVariable(VariableReplacerConstants.clusterSuffixId(id), human);
			addVariable(VariableReplacerConstants.clusterVarId(id), human);
		}
	}
}
