/*
 * Reverses a Vector in place by delegating to Collections.reverse.
 */
package milator.util;

import java.util.Collections;
import java.util.Vector;

public class CollectionUtil {
	public static void reverse(Vector v) {
		Collections.reverse(v);
	}
}
