/*
 * Stand-in for com.mapbox.mapboxsdk.maps.DoubleCoordAndInt of the forked Mapbox GL Android map (not
 * served by any registry): Mercator pixel coordinates x, y at zoom level z.
 */
package com.mapbox.mapboxsdk.maps;

public class DoubleCoordAndInt {
    public double x;
    public double y;
    public int z;

    public DoubleCoordAndInt(double x, double y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
