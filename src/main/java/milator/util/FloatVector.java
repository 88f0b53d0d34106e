package milator.util;

/** A growable array of floats. */
public class FloatVector {
	private float[] _data = new float[16];
	private int _size = 0;

	public FloatVector() {
	}

	public void addElement(float f) {
		if (_size == _data.length) {
			float[] bigger = new float[_data.length * 2];
			System.arraycopy(_data, 0, bigger, 0, _size);
			_data = bigger;
		}
		_data[_size++] = f;
	}

	public float elementAt(int i) {
		if (i < 0 || i >= _size)
			throw new ArrayIndexOutOfBoundsException(i);
		return _data[i];
	}

	public int size() {
		return _size;
	}

	/** The backing array; only the first size() entries are meaningful. */
	public float[] getRawArray() {
		return _data;
	}
}
