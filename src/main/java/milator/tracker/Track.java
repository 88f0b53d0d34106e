package milator.tracker;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Vector;

/**
 * One track segment: a start time in milliseconds and the positions in the order they were
 * recorded, each with its offset in seconds from the start time.
 */
public class Track {
	private long _startTime;
	private final Vector _positions = new Vector();

	public Track(long startTime) {
		_startTime = startTime;
	}

	public void addPosition(GpsPosition pos) {
		_positions.addElement(pos);
	}

	public int getPositionCount() {
		return _positions.size();
	}

	public GpsPosition getPosition(int index) {
		return (GpsPosition) _positions.elementAt(index);
	}

	/** null for an empty track. */
	public GpsPosition getEndPosition() {
		return _positions.isEmpty() ? null : (GpsPosition) _positions.lastElement();
	}

	public long getStartTime() {
		return _startTime;
	}

	public void setStartTime(long t) {
		_startTime = t;
	}

	/**
	 * Runs the track backwards. The time between neighbouring positions is kept, so offsets
	 * 0, 10, 30 become 0, 20, 30 for the reversed positions.
	 */
	public void reverse() {
		GpsPosition end = getEndPosition();
		if (end == null)
			return;
		int lastOffset = end.getTimeOffset();
		Collections.reverse(_positions);
		for (int i = 0; i < _positions.size(); i++) {
			GpsPosition pos = getPosition(i);
			pos.setTimeOffset(lastOffset - pos.getTimeOffset());
		}
	}

	/** Layout: start time, position count, then latitude, longitude and offset of each. */
	public void serialize(DataOutputStream dos) throws IOException {
		dos.writeLong(_startTime);
		dos.writeInt(_positions.size());
		for (int i = 0; i < _positions.size(); i++) {
			GpsPosition pos = getPosition(i);
			dos.writeDouble(pos.latitude);
			dos.writeDouble(pos.longitude);
			dos.writeInt(pos.getTimeOffset());
		}
	}

	public static Track unserialize(DataInputStream dis) throws IOException {
		Track track = new Track(dis.readLong());
		int count = dis.readInt();
		for (int i = 0; i < count; i++) {
			double latitude = dis.readDouble();
			double longitude = dis.readDouble();
			track.addPosition(new GpsPosition(latitude, longitude, dis.readInt()));
		}
		return track;
	}
}
