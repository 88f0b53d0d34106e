/*
 * Checks EdgeUniqueTrack as a chain of edges in canvas coordinates at a fixed zoom. The track is
 * built from GPS positions by its creater, converted to a lon/lat array, serialized and read back,
 * merged with further serialized tracks, refused at another zoom, and smoothed. A second test
 * feeds RealtimeEdgeUniqueTrack point by point to check its jitter filter and its vertex list. The
 * helpers turn a track into bytes and read it from bytes with Data streams, so every later step
 * works on what the serialized form holds.
 */
package milator.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;

import milator.map.CanvasPoint;
import milator.util.FloatVector;
import milator.util.ProjectionUtil;

public class EdgeUniqueTrackTest {

    private static byte[] bytes(EdgeUniqueTrack ut) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ut.serialize(new DataOutputStream(bos));
        return bos.toByteArray();
    }

    private static DataInputStream in(byte[] b) {
        return new DataInputStream(new ByteArrayInputStream(b));
    }

    /**
     * Edges are held as Objects in a Vector, so each one needs a cast.
     */
    private static EdgeUniqueTrack.Edge edge(EdgeUniqueTrack ut, int i) {
        return (EdgeUniqueTrack.Edge) ut.getEdges().elementAt(i);
    }

    @Test
    public void builtFromPositionsSmoothedSerializedMergedAndConverted() throws Exception {
        EdgeUniqueTrack.EdgeUniqueTrackCreater creater = new EdgeUniqueTrack.EdgeUniqueTrackCreater();
        // Every position added is projected to canvas coordinates at zoom 20.
        creater.init(true, 20);
        creater.addPosition(new GpsPosition(45.000, -93.000, 0));
        creater.addPosition(new GpsPosition(45.0001, -93.000, 5)); // 11 m away: skipped
        creater.addPosition(new GpsPosition(45.001, -93.000, 60));
        creater.addPosition(new GpsPosition(45.001, -93.001, 120));
        creater.addPosition(new GpsPosition(45.002, -93.001, 180));
        creater.finish();
        EdgeUniqueTrack ut = creater.getEdgeUniqueTrack();
        // The four positions kept give three chained edges.
        assertEquals(3, ut.getSize());
        CanvasPoint start = ProjectionUtil.toCanvasPoint(45.000, -93.000, 20);
        CanvasPoint second = ProjectionUtil.toCanvasPoint(45.001, -93.000, 20);
        CanvasPoint end = ProjectionUtil.toCanvasPoint(45.002, -93.001, 20);
        // The first edge runs from the first to the second kept position, both projected at zoom
        // 20 and compared as x,y text.
        assertEquals(start.X + "," + start.Y + "-" + second.X + "," + second.Y,
                edge(ut, 0).x1 + "," + edge(ut, 0).y1 + "-" + edge(ut, 0).x2 + "," + edge(ut, 0).y2);
        assertEquals(end.Y, ut.getEndNode().Y);

        // lon/lat array: 3 chained edges give 4 vertices
        ut.convertToLonLatArray();
        FloatVector lonlat = ut.getAsLonLatArray();
        // Four vertices give 4 × 2 = 8 floats. Longitude comes before latitude, so element 0 is
        // -93.000 and element 7 is the last latitude, 45.002.
        assertEquals(8, lonlat.size());
        assertEquals(-93.000, lonlat.elementAt(0), 1e-4);
        assertEquals(45.000, lonlat.elementAt(1), 1e-4);
        assertEquals(-93.001, lonlat.elementAt(6), 1e-4);
        assertEquals(45.002, lonlat.elementAt(7), 1e-4);

        // serialized and read back
        byte[] stored = bytes(ut);
        EdgeUniqueTrack back = new EdgeUniqueTrack(true);
        back.unserialize(in(stored));
        // The zoom comes from the stream: 20 is read back even though the constructor was not
        // given it.
        assertEquals(20, back.getZoom());
        assertEquals(ut.getEdges(), back.getEdges());
        assertEquals(start.X, back.getStartNode().X);

        // merged: a track starting where the first ends needs no connecting edge, one starting
        // elsewhere gets one from the previous end
        EdgeUniqueTrack next = new EdgeUniqueTrack(true, 20);
        // far lies 5000 canvas units east of the first track's end.
        CanvasPoint far = new CanvasPoint(end.X + 5000, end.Y);
        next.setStartNode(new CanvasPoint(end.X, end.Y));
        next.addEdge(end.X, end.Y, far.X, far.Y);
        next.setEndNode(far);
        // The static unserialize appends to back. next starts at back's end, so only its single
        // edge is added, making 3+1=4.
        EdgeUniqueTrack.unserialize(back, in(bytes(next)), true);
        assertEquals(4, back.getSize());
        // The start stays where it was, and the end moves to far.
        assertEquals(start.X, back.getStartNode().X);
        assertEquals(far.X, back.getEndNode().X);

        EdgeUniqueTrack other = new EdgeUniqueTrack(true, 20);
        other.setStartNode(new CanvasPoint(start.X, start.Y));
        // other starts at the track's start, not at far. Merging therefore adds a connecting edge
        // from far to start as well as other's own edge, making 4+2=6, with the connecting edge at
        // index 4.
        other.addEdge(start.X, start.Y, start.X, start.Y + 3000);
        other.setEndNode(new CanvasPoint(start.X, start.Y + 3000));
        EdgeUniqueTrack.unserialize(back, in(bytes(other)), true);
        assertEquals(6, back.getSize());
        EdgeUniqueTrack.Edge connecting = edge(back, 4);
        assertEquals(far.X + "," + far.Y + "-" + start.X + "," + start.Y,
                connecting.x1 + "," + connecting.y1 + "-" + connecting.x2 + "," + connecting.y2);

        // a unique track at another zoom is refused and leaves the target as it was
        try {
            // back is at zoom 20, so a track at 18 throws an IOException, and the size stays at 6.
            EdgeUniqueTrack.unserialize(back, in(bytes(new EdgeUniqueTrack(true, 18))), true);
            fail();
        } catch (IOException expected) {
        }
        assertEquals(6, back.getSize());

        // smoothed: the third edge becomes the average of the first three
        int x1 = (edge(ut, 0).x1 + edge(ut, 1).x1 + edge(ut, 2).x1) / 3;
        int y2 = (edge(ut, 0).y2 + edge(ut, 1).y2 + edge(ut, 2).y2) / 3;
        // The second edge's end is recorded so the test can show it is unchanged by smoothing.
        int unchanged = edge(ut, 1).x2;
        ut.smoothen();
        assertEquals(x1, edge(ut, 2).x1);
        assertEquals(y2, edge(ut, 2).y2);
        assertEquals(unchanged, edge(ut, 1).x2);
    }

    @Test
    public void realtimeTrackKeepsEveryVertexIncludingTheFirstFix() {
        RealtimeEdgeUniqueTrack rt = new RealtimeEdgeUniqueTrack();
        // The first fix is accepted and becomes the start of the vertex list.
        assertTrue(rt.addPoint(45.0f, -93.0f));
        assertFalse(rt.addPoint(45.00001f, -93.0f)); // about 1 m: jitter
        assertTrue(rt.addPoint(45.0001f, -93.0f));   // 11 m: the end moves, no edge yet
        assertEquals(0, rt.getSize());
        // About 111 m from the start, this point makes the first edge.
        assertTrue(rt.addPoint(45.001f, -93.0f));
        assertEquals(1, rt.getSize());

        FloatVector lonlat = rt.getAsLonLatArray();
        // One edge, with the first fix kept, gives two vertices, so 4 floats in lon, lat order.
        assertEquals(4, lonlat.size());
        assertEquals(-93.0f, lonlat.elementAt(0), 1e-6);
        assertEquals(45.0f, lonlat.elementAt(1), 1e-6);
        assertEquals(45.001f, lonlat.elementAt(3), 1e-6);

        float[] line = new float[4];
        // Fills line with four floats and returns how many it wrote. line[1] holds 45.001, the
        // latitude of the last point added.
        assertEquals(4, rt.getLineToLastPoint(line));
        assertEquals(45.001f, line[1], 1e-6);
    }
}
