/*
 * Reads and writes station records as fixed-size groups of text lines: a station id, a name, a
 * longitude, a latitude, and then any further lines, which are skipped on read and written blank.
 * parseLineRecord reads exactly numLinesPerRecord lines and parses the two coordinates. It then
 * passes the fields to makeStationEntry, which picks a concrete subclass from a numeric type code.
 * Equality and hashing use only the station id, so entries with the same id but different names or
 * coordinates are equal.
 */
package milator.marineweather;

import java.io.EOFException;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.PrintStream;

public abstract class StationEntry
{
    
    /**
     * Lines per record. This is the four indexed lines below plus one more line, which parse
     * discards and write outputs as a blank line when this value is passed.
     */
    public static final int NUM_LINES_PER_STATION_ENTRY = 5;
    
    
    /**
     * Position of each field within a record, compared against the loop counter in
     * parseLineRecord. Any position not listed here is read and thrown away.
     */
    private static final short KEY_INDEX = 0;
    private static final short VALUE_INDEX = 1;
    private static final short LONGITUDE_INDEX = 2;
    private static final short LATITUDE_INDEX = 3;

    
    
    /**
     * Returns null instead of throwing when a record cannot be used, and the reader has still
     * moved past it. EOFException is thrown only when the first (id) line is null. If
     * numLinesPerRecord is below 4, the unreached fields stay as empty strings, Float.parseFloat
     * fails and the result is null. An unknown type code also yields null, through
     * makeStationEntry.
     */
    public static StationEntry parseLineRecord(LineNumberReader reader,
                                               int numLinesPerRecord,
                                               int type) 
        throws IOException
    {
        
        String key = "";
        String value = "";
        String lonstr = "";
        String latstr = "";
        
        
        for (int i = 0; i < numLinesPerRecord; i++)
        {
            if (i == KEY_INDEX)
            {
                key = reader.readLine();
                if (key == null)
                {
                    throw new EOFException("EOF stream reached.");
                }
            }
            else if (i == VALUE_INDEX)
            {
                value = reader.readLine();
            }
            else if (i == LONGITUDE_INDEX)
            {
                lonstr = reader.readLine();
            }
            else if (i == LATITUDE_INDEX)
            {
                latstr = reader.readLine();
            }
            else
            {
                reader.readLine();
            }
            
        }

        // Catching every exception also covers a coordinate line that came back null at end of
        // stream, because Float.parseFloat(null) throws NullPointerException.
        boolean okayToAdd = true;
        float longitude = 0f, latitude = 0f;
        try
        {
            longitude = Float.parseFloat(lonstr);
            latitude = Float.parseFloat(latstr);
        }
        catch (Exception e)
        {
            okayToAdd = false;
        }
        
        return okayToAdd ? makeStationEntry(key, value, longitude, latitude, type) : null;
        
    }

    
    /**
     * Writes the fields in the order parseLineRecord reads them, then pads with empty lines up to
     * numLinesPerRecord. For example, 5 adds one blank line, while 4 or less writes only the four
     * field lines. The floats are printed with println, whose text form Float.parseFloat reads
     * back.
     */
    public void writeLineRecord(PrintStream dos, int numLinesPerRecord)
        throws IOException
    {
        dos.println(getStationId());
        dos.println(getStationName());
        dos.println(getLongitude());
        dos.println(getLatitude());
        
        int numLeft = numLinesPerRecord - 4;
        if (numLeft > 0)
        {
            for (int i = 0; i < numLeft; i++)
            {
                dos.println("");
            }
        }
    }



    /**
     * The subclass and coordinates are ignored; only the ids are compared. This entry's id must be
     * non-null, since equals is called on it.
     */
    public boolean equals(Object other)
    {
        boolean equals = false;
        if (other instanceof StationEntry)
        {
            StationEntry otherStation = (StationEntry)other;
            String otherid = otherStation.getStationId();
            String thisstationid = getStationId();
            equals = thisstationid.equals(otherid);
            
        }
        
        return equals;
    }

    /**
     * Matches equals, because both use only the station id.
     */
    public int hashCode()
    {
        return getStationId().hashCode();
    }

    /**
     * Type code 0 builds a high/low tide entry, 1 a tidal current entry and 2 an active current
     * entry. Any other code returns null.
     */
    public static StationEntry makeStationEntry(String stationid,
                                                String stationname,
                                                float longitude,
                                                float latitude,
                                                int type)
    {
        StationEntry entry = null;
        if (type == 0)
        {
            entry = new StationEntryHighLowTide(stationid,
                                                stationname,
                                                longitude,
                                                latitude);
        }
        else if (type == 1)
        {
            entry = new StationEntryTidalCurrent(stationid,
                                                 stationname,
                                                 longitude,
                                                 latitude);
            
        }
        else if (type == 2)
        {
            entry = new StationEntryActiveCurrent(stationid,
                                                  stationname,
                                                  longitude,
                                                  latitude);
            
        }
        
        return entry;
    }
    
    public abstract String getStationId();
    public abstract String getStationName();
    public abstract float getLongitude();
    public abstract float getLatitude();
    /**
     * Integer projected coordinates. StationEntryCommon computes them at zoom
     * ZOOM_TO_COMPUTE_MERCXY.
     */
    public abstract int getX();
    public abstract int getY();
    public abstract int getType();
    

    
    /**
     * A single zoom for every entry's stored x/y, so coordinates from different stations share one
     * scale.
     */
    public final static int ZOOM_TO_COMPUTE_MERCXY = 20;
    
}
