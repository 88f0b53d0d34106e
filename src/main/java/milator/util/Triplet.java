/*
 * A mutable holder of three untyped values kept in public fields.
 */
package milator.util;

public class Triplet {
	public Object first;
	public Object second;
	public Object third;

	public Triplet(Object first, Object second, Object third) {
		this.first = first;
		this.second = second;
		this.third = third;
	}
}
