/*
 * Stores ints in an array that doubles when full, starting at 16 slots; indexed access is checked
 * against the count, not the capacity.
 */
package milator.util;

/** A growable array of ints. */
public class IntVector {
	private int[] _data = new int[16];
	private int _size = 0;

	public void addElement(int value) {
		if (_size == _data.length) {
			int[] bigger = new int[_data.length * 2];
			System.arraycopy(_data, 0, bigger, 0, _size);
			_data = bigger;
		}
		_data[_size++] = value;
	}

	/** The backing array; only the first getSize() entries are meaningful. */
	public int[] getRawArray() {
		return _data;
	}

	public int getSize() {
		return _size;
	}

	public int elementAt(int i) {
		if (i < 0 || i >= _size)
			throw new ArrayIndexOutOfBoundsException(i);
		return _data[i];
	}

	public void replace(int value, int index) {
		if (index < 0 || index >= _size)
			throw new ArrayIndexOutOfBoundsException(index);
		_data[index] = value;
	}

	public void reverse() {
		// Swaps from both ends toward the middle; with size 5 the pairs are (0,4) and (1,3), and
		// index 2 stays.
		for (int i = 0, j = _size - 1; i < j; i++, j--) {
			int t = _data[i];
			_data[i] = _data[j];
			_data[j] = t;
		}
	}
}
