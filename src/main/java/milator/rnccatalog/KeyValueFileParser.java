/*
 * Reads and writes a line-based key/value text format. A comma-separated header gives the field
 * count N, and each record then takes N lines: the first is the key, the second the value, and any
 * others are skipped. Instances parse a file or asset into Pair(key, value) entries, through run
 * or execute. Unless cancelled, they report the results, an error flag and the collected error
 * text to the listener. Static helpers write this format with headers "key,value" or "key". Other
 * static helpers parse keys from a file, or pairs from a string or file, and return Pair(error
 * text or null, results vector).
 */
package milator.rnccatalog;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.PrintStream;
import java.io.StringReader;
import java.util.Enumeration;
import java.util.Vector;

import milator.util.Cancellable;
import milator.util.FileUtil;
import milator.util.Pair;
import milator.util.StringUtil;

public class KeyValueFileParser implements Cancellable, Runnable {

	private String _fileUrl;
	private boolean _err;
	private String _errMsg;
	/**
	 * Volatile so that a cancel call from another thread is seen by the thread running execute.
	 */
	private volatile boolean _cancelled;
	private KeyValueFileParserListener _listener;
	private Vector _resultsV;
	private boolean _isassetfile = false;
	/**
	 * Used only when _isassetfile is set, to open the path through the asset manager.
	 */
	private Context _callingContext = null;
	
	public KeyValueFileParser(String fileUrl, KeyValueFileParserListener listener) {
		this(fileUrl, listener, false, null);
	}
	
	public KeyValueFileParser(String fileUrl, KeyValueFileParserListener listener,
								boolean isassetfile, Context callingContext) {
		this._fileUrl = fileUrl;
		this._err = false;
		this._errMsg = "";
		this._cancelled = false;
		this._listener = listener;
		this._resultsV = new Vector();
		this._isassetfile = isassetfile;
		this._callingContext = callingContext;
	}
	
	private static final short KEY_INDEX = 0;
	private static final short VALUE_INDEX = 1;
	
	/**
	 * A record is added only after all N of its lines are read, so a trailing partial record is
	 * dropped. For example, with header "key,value,extra" (N=3) and 7 lines after it, two records
	 * are kept and the seventh line is discarded. With a one-field header, each value stays "".
	 */
	private void parseFile(String fileUrl) {
		boolean eofile = false;
		InputStream f = null;
		try {
			if (this._isassetfile) {
				AssetManager assetManager = this._callingContext.getAssets();
				f = assetManager.open(fileUrl);
			} else {
				File inputFile = new File(fileUrl);
				f = new FileInputStream(inputFile);
			}
			
			InputStreamReader ireader = new InputStreamReader(f);
			LineNumberReader reader = new LineNumberReader(ireader);
			
			// The header line lists the fields; each record spans one line per field
			String formatString = reader.readLine();
			String[] words = StringUtil.split(formatString, ",");
			int numLinesPerRecord = words.length;
					
			while (true) {
				String key = "";
				String value = "";
			
				for (int i = 0; i < numLinesPerRecord; i++) {
					if (i == KEY_INDEX) {
						key = reader.readLine();
						if (key != null) {					
						} else {
							eofile = true;
						}					
					} else if (i == VALUE_INDEX) {
						value = reader.readLine();
						if (value != null) {
						} else {
							eofile = true;
						}					
					} else {
						String dummy = reader.readLine();
						if (dummy == null) {
							eofile = true;
						} else {
						}
					}
					if (eofile) {
						// Returning here still runs the finally block, which closes the stream.
						return;
					}
				}
				Pair pair = new Pair(key, value);
				this._resultsV.addElement(pair);
			}
		} catch (EOFException e) {
		} catch (Exception x) {
			this._err = true;
			// Error text is appended, and records read before the failure stay in _resultsV.
			this._errMsg = this._errMsg + x.toString();
		} finally {
			try {
				if (f != null)
					f.close();
			} catch (IOException e) {
			}
		}
	}

	public void cancel() {
		this._cancelled = true;
	}
	
	public boolean getCancelled() {
		return this._cancelled;
	}
	
	/**
	 * Cancelling does not interrupt the parse; it only suppresses the listener call. Without
	 * cancellation, the listener gets the partial results together with the error flag.
	 */
	public void execute() {
		try {
			this.parseFile(this._fileUrl);
			if (!this.getCancelled() && this._listener != null) {
				this._listener.keyValueFileParsed(this._resultsV, this._err, this._errMsg);
			}
		} catch (Exception ex) {
			if (!this.getCancelled() && this._listener != null) {
				this._err = true;
				this._errMsg = this._errMsg + ex.toString();
				this._listener.keyValueFileParsed(null, this._err, this._errMsg);
			}					
		}
	}

	@Override
	public void run() {
		this.execute();
	}
	
	/**
	 * Each element must be a Pair of Strings, or the ClassCastException comes back wrapped in an
	 * IOException. A null key or value is written as the text "null". A key or value that contains
	 * a line break shifts every later record when the file is read back.
	 */
	public static void writeKeyValuesToFile(String fileUrl, Vector vecV) throws IOException {		
		PrintStream outputStream = null;
		FileOutputStream	f = null;
		try {
			f = FileUtil.createFile(fileUrl);
			outputStream = new PrintStream(f);
			String header = "key,value";
			outputStream.println(header);			
			for (Enumeration iter = vecV.elements(); iter.hasMoreElements();) {
				Pair pair = (Pair) iter.nextElement();
				String key = (String) pair.first;
				String value = (String) pair.second;
				outputStream.println(key);
				outputStream.println(value);
			}
		} catch (Exception ex) {
			throw new IOException(ex.toString());
		} finally {
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (Exception e) {
					;
				}
			}
			if (f != null) {
				try {
					f.close();
				} catch (Exception e) {
					;
				}
			}
		}
	}

	/**
	 * Writes a one-field header, so each key occupies exactly one line. Elements must be Strings.
	 */
	public static void writeKeysToFile(String fileUrl, Vector vecV) throws IOException {		
		PrintStream outputStream = null;
		FileOutputStream	f = null;
		try {
			f = FileUtil.createFile(fileUrl);
			outputStream = new PrintStream(f);
			String header = "key";
			outputStream.println(header);			
			for (Enumeration iter = vecV.elements(); iter.hasMoreElements();) {
				String key = (String) iter.nextElement();
				outputStream.println(key);
			}
		} catch (Exception ex) {
			throw new IOException(ex.toString());
		} finally {
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (Exception e) {
					;
				}
			}
			if (f != null) {
				try {
					f.close();
				} catch (Exception e) {
					;
				}
			}
		}
	}	
	
	/**
	 * Only the first line of each record is kept, so a file written by writeKeyValuesToFile also
	 * yields its keys here. The first slot of the result is set to the exception text on failure
	 * and is otherwise null.
	 */
	public static Pair parseKeysFromFile(String fileUrl) {
		Vector resultsV = new Vector();
		Pair retval = new Pair(null, resultsV);
		boolean eofile = false;
		InputStream f = null;
		try {
			File inputFile = new File(fileUrl);
			f = new FileInputStream(inputFile);
			InputStreamReader ireader = new InputStreamReader(f);
			LineNumberReader reader = new LineNumberReader(ireader);
			
			String formatString = reader.readLine();
			String[] words = StringUtil.split(formatString, ",");
			int numLinesPerRecord = words.length;
			while (true) {
				String key = "";
			
				for (int i = 0; i < numLinesPerRecord; i++) {
					if (i == KEY_INDEX) {
						key = reader.readLine();
						if (key != null) {					
						} else {
							eofile = true;
						}	
					} else {
						String dummy = reader.readLine();
						if (dummy == null) {
							eofile = true;
						} else {
						}
					}
					if (eofile) {
						return retval;
					}
				}
				resultsV.addElement(key);
			}
		} catch (EOFException e) {
		} catch (Exception x) {
			retval.first = x.toString();
		} finally {
			try {
				if (f != null)
					f.close();
			} catch (IOException e) {
			}
		}
		return retval;		
	}
	
	/**
	 * This parses the same way as parseFile but reads from memory. A null argument makes the
	 * StringReader constructor throw, and that message ends up in the first slot of the result.
	 */
	public static Pair parseKeyValueString(String textToParse) {
		Vector resultsV = new Vector();
		Pair retval = new Pair(null, resultsV);
		boolean eofile = false;
		StringReader stringIn = null;
		LineNumberReader reader = null;
		try {
			stringIn = new StringReader(textToParse);
			reader = new LineNumberReader(stringIn);
			
			String formatString = reader.readLine();
			String[] words = StringUtil.split(formatString, ",");
			int numLinesPerRecord = words.length;
					
			while (true) {
				String key = "";
				String value = "";
			
				for (int i = 0; i < numLinesPerRecord; i++) {
					if (i == KEY_INDEX) {
						key = reader.readLine();
						if (key != null) {					
						} else {
							eofile = true;
						}					
					} else if (i == VALUE_INDEX) {
						value = reader.readLine();
						if (value != null) {
						} else {
							eofile = true;
						}					
					} else {
						String dummy = reader.readLine();
						if (dummy == null) {
							eofile = true;
						} else {
						}
					}
					if (eofile) {
						return retval;
					}
				}
				Pair pair = new Pair(key, value);
				resultsV.addElement(pair);
			}
		} catch (EOFException e) {
		} catch (Exception x) {
			retval.first = x.toString();
		} finally {
			try {
				if (reader != null)
					reader.close();
			} catch (Exception e) {
			}
			try {
				if (stringIn != null)
					stringIn.close();
			} catch (Exception e) {
			}
		}
		return retval;		
	}

    public static Pair parseKeyValueFile(String fileUrl) {
		// A null result from reading the file is turned into an error message paired with an empty
		// vector, so callers always get a non-null results vector.
		String fileContent = FileUtil.readStringFromFile(fileUrl);
		if (fileContent == null) {
			Vector resultsV = new Vector();	
			return new Pair("An error occurred processing file:" + fileUrl, resultsV);
		}	
		return KeyValueFileParser.parseKeyValueString(fileContent);		
	}

}
