/*
 * A mutable holder of four untyped values; callers cast each public field back to its own type
 * when reading it.
 */
package milator.util;

public class Quartet {
	public Object first;
	public Object second;
	public Object third;
	public Object fourth;

	public Quartet(Object first, Object second, Object third, Object fourth) {
		this.first = first;
		this.second = second;
		this.third = third;
		this.fourth = fourth;
	}
}
