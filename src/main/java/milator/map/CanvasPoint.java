package milator.map;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** A point on the Mercator pixel grid; serialized as two ints, X then Y. */
public class CanvasPoint {
	public int X;
	public int Y;

	public CanvasPoint() {
	}

	public CanvasPoint(int x, int y) {
		X = x;
		Y = y;
	}

	public void serialize(DataOutputStream dos) throws IOException {
		dos.writeInt(X);
		dos.writeInt(Y);
	}

	public void unserialize(DataInputStream dis) throws IOException {
		X = dis.readInt();
		Y = dis.readInt();
	}

	/** Same place on the grid. */
	public boolean equals(Object obj) {
		return obj instanceof CanvasPoint && ((CanvasPoint) obj).X == X && ((CanvasPoint) obj).Y == Y;
	}

	public int hashCode() {
		return X * 31 + Y;
	}
}
