/*
 * A single-method contract for stopping work that is still in progress.
 */
package milator.util;

public interface Cancellable {
	void cancel();
}
