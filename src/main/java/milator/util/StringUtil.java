package milator.util;

import java.util.Vector;

public class StringUtil {

	/**
	 * Splits on every occurrence of delim (not a regular expression); empty fields are kept,
	 * so "a,,b" gives three words and "" gives one.
	 */
	public static String[] split(String str, String delim) {
		Vector words = new Vector();
		int start = 0;
		int idx;
		while ((idx = str.indexOf(delim, start)) != -1) {
			words.addElement(str.substring(start, idx));
			start = idx + delim.length();
		}
		words.addElement(str.substring(start));
		String[] retval = new String[words.size()];
		words.copyInto(retval);
		return retval;
	}
}
