package milator.rnccatalog;

import java.util.Vector;

public interface KeyValueFileParserListener {
	/** resultsV holds the parsed key/value Pairs, or is null when parsing failed outright. */
	void keyValueFileParsed(Vector resultsV, boolean err, String errMsg);
}
