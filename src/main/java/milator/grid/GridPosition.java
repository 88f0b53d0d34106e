package milator.grid;

/** A position on the earth in some grid; every grid converts to WGS84. */
public abstract class GridPosition {
	public abstract WGS84Position getAsWGS84Position();
}
