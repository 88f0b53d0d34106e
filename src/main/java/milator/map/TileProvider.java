package milator.map;

/** Something that hands map tiles to a map view. */
public class TileProvider {
}
