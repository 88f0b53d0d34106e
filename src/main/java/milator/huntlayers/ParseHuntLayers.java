/*
 * Parses a line-oriented text description into a tree of hunt regions, each holding user layers,
 * each holding actual layers, and as a side effect registers per-layer tag lists in the
 * UserLayerPreferences singleton. Each record starts with a marker line followed by a line count
 * and that many data lines; the parser reads the fields it knows and skips the rest of the count.
 * The current region, user layer and actual layer are remembered while reading, so each user layer
 * attaches to the last region, each actual layer to the last user layer, and each tag block to the
 * last actual layer. The public entry returns null for null input or when any exception stops
 * parsing.
 */
package milator.huntlayers;

import android.util.Log;

import java.io.EOFException;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.util.Vector;

import milator.util.Pair;

/**
 * Holds the text parser and the concrete region, user-layer, actual-layer and collection types it
 * builds.
 */
class ParseHuntLayers
{
    ////////////////////// Helper class to parse the HUNT LAYERS File //////////////////
    static class ParseHuntLayersTextFile
    {
        /**
         * Marker lines compared for exact equality; any other line between records is read and
         * ignored by unserializeFromText.
         */
        private static final String USER_LAYER_START = "__#@$__start:user_layer";
        private static final String STATE_START      = "__#@$__start:state";
        private static final String ACTUAL_LAYER_START = "__#@$__start:layer";
        private static final String LAYER_TAGS_START = "__#@$__start:ltags";
        private static final String LAYER_TAGS_END   = "__#@$__end:ltags";
        
        /**
         * The count line counts the lines after it: id and name are read, then count-2 lines
         * skipped, so a count of 4 reads id, name and two ignored lines.
         */
        HuntRegionImpl parseState(LineNumberReader dis) throws IOException
        {
            String numlinestr = dis.readLine();
            // A non-numeric count throws NumberFormatException, which ends parsing and makes
            // parseTextString return null.
            int numlines = Integer.parseInt(numlinestr);
                
            String stateid = dis.readLine();
            
            String stateName = dis.readLine();
            HuntRegionImpl stateObj = new HuntRegionImpl(stateName, stateid);
            
            int numLinesToSkip = numlines - 2;
            for (int i=0;i<numLinesToSkip;i++)
                dis.readLine();
            
            return stateObj;
        }
        /**
         * Same layout as a state record: count, name, description, then count-2 skipped lines.
         */
        UserLayerImpl    parseUserLayer(LineNumberReader dis) throws IOException
        {
            String numlinestr = dis.readLine();
            
            int numlines = Integer.parseInt(numlinestr);
                
            String userLayerName = dis.readLine();
            String userLayerDescription = dis.readLine();
            
            UserLayerImpl userLayerObj = new UserLayerImpl(userLayerName, userLayerDescription);
            
            int numLinesToSkip = numlines - 2;
            for (int i=0;i<numLinesToSkip;i++)
                dis.readLine();
            
            return userLayerObj;
        }
        /**
         * Five fixed lines follow the count; longitude, latitude and zoom are read only when at
         * least three more are counted, and any remainder is skipped.
         */
        ActualLayerImpl parseActualLayer(LineNumberReader dis) throws IOException
        {
            String numlinestr = dis.readLine();
            
            int numlines = Integer.parseInt(numlinestr);
                
            String actualLayerId = dis.readLine();
            String actualLayerIconId = dis.readLine();
            
            String enabledByDefaultString = dis.readLine();
            boolean enabledByDefault = false;
            // Only the exact text "1" enables the layer by default; "true" or "01" leave it off.
            if (enabledByDefaultString.equals("1"))
                enabledByDefault = true;
            
            String actualLayerName = dis.readLine();
            String actualLayerDesc = dis.readLine();
            
            int linesUsed = 2+3; // id, icon id, enabled flag, name and description read above.
            
            //// Check if longitude, latitude and zoom follow ////
            int numLinesLeft = numlines - linesUsed;
            // Defaults used when the position lines are absent or fail to parse: zoom -1 and both
            // coordinates 0.
            int zoom=-1;
            float longitude = 0.0f;
            float latitude  = 0.0f;
            // Count 8 reads all eight lines and skips none; count 7 leaves only two extra lines,
            // so no position is read and those two lines are skipped.
            if (numLinesLeft >= 3)
            {
                linesUsed += 3;
                String lonstr = dis.readLine();
                String latstr = dis.readLine();
                String zoomstr = dis.readLine();
                
                // Values parsed before a failure are kept, so a bad latitude leaves longitude set,
                // latitude 0 and zoom -1.
                try
                {
                    longitude = Float.parseFloat(lonstr);
                    latitude = Float.parseFloat(latstr);
                    zoom = Integer.parseInt(zoomstr);
                }
                catch (Exception ex)
                {
                }
            }
            
            ActualLayerImpl actualLayerObj = new ActualLayerImpl(actualLayerId, 
                    actualLayerName, 
                    actualLayerDesc,
                    actualLayerIconId,
                    enabledByDefault,
                    longitude,
                    latitude,
                    zoom);
            
            int numLinesToSkip = numlines - linesUsed;
            for (int i=0;i<numLinesToSkip;i++)
                dis.readLine();
            
            return actualLayerObj;
        }
        // Returns a vector of Pair objects
        Vector   parseLayerTags(LineNumberReader dis) throws IOException
        {
            Vector array = null;
            try
            {
                // Throw away the line with a count for now !!
                dis.readLine();
                
                array = new Vector();
                while (true)
                {
                    String displayName = dis.readLine();
                    // The end marker is checked only where a display name is expected, so it is
                    // consumed here and not seen by unserializeFromText.
                    if ( (displayName == null) || (displayName.equals(LAYER_TAGS_END)) )
                        break;
                    String typecol = dis.readLine(); 
                    Pair pair = new Pair(displayName, typecol);
                    array.addElement(pair);
                }
            }
            catch (EOFException ex)
            {                
            }
            catch (IOException e)
            {
                throw e;
            }
                
            return array;
        }
        
        /**
         * Reads marker lines until end of input and appends each parsed record to the most recent
         * parent of the level above.
         */
        HuntRegionCollection unserializeFromText(LineNumberReader dis) throws IOException
        {
            HuntRegionCollectionImpl allStatesV = new HuntRegionCollectionImpl();
            
            HuntRegionImpl currState = null;
            UserLayerImpl currUserLayer = null;
            ActualLayerImpl currActualLayer = null;
            
            try
            {
                while (true)
                {
                    String typeStr = dis.readLine();
                    if (typeStr == null)
                        break;
                
                    if (typeStr.equals(STATE_START))
                    {
                        currState = parseState(dis);
                        allStatesV.getHuntRegionsV().addElement(currState);
                    }
                    else if (typeStr.equals(USER_LAYER_START))
                    {
                        currUserLayer = parseUserLayer(dis);
                        currState.getUserLayersV().addElement(currUserLayer);
                    }
                    else if (typeStr.equals(ACTUAL_LAYER_START)) // Actual Layer
                    {
                        currActualLayer = parseActualLayer(dis);
                        currUserLayer.getActualLayersV().addElement(currActualLayer);
                    }
                    else if (typeStr.equals(LAYER_TAGS_START))
                    {
                        // Tags are stored under the latest actual layer's id, the value that
                        // ObjectQueryDetailsBuilder later looks up by a feature's "type"; a tag
                        // block before any actual layer is read but dropped.
                        Vector tagsArray = parseLayerTags(dis);
                        if ( (tagsArray != null) && (currActualLayer != null) )
                        {
                            String objtype = currActualLayer.getLayerid();
                            if (objtype != null)
                            {
                                UserLayerPreferences userLayerPrefs = UserLayerPreferences.getInstance();
                                userLayerPrefs.addTagsForObjectType(objtype, tagsArray);
                            }
                        }
                    }
                 }
            }
            catch (EOFException ex)
            {                
            }
            catch (IOException e)
            {
                throw e;
            }
            
            return allStatesV;
        }
        
        /**
         * Wraps the string in readers, parses it, logs any exception and returns null in that
         * case; readers are closed in finally whether or not parsing succeeded.
         */
        HuntRegionCollection parseTextString(String textString)
        {
            
            HuntRegionCollection allStatesV = null;
            
            if ( (textString != null) )
            {
                StringReader srdr = null;
                LineNumberReader istream = null;
                try
                {        
                    srdr   = new StringReader(textString);
                    istream = new LineNumberReader(srdr);
                
                    allStatesV = unserializeFromText(istream);
                } catch  (Exception e)
                {
                    Log.d("e", "Exception thrown in ParseHuntLayersTextFile::parseTextString:" + e.toString());
                }
                finally
                {
                    if (istream != null)
                    {
                        try
                        {
                            istream.close();
                        }
                        catch (Exception ex)
                        {
                        }
                    }
                    if (srdr != null)
                    {
                        try
                        {
                            srdr.close();
                        }
                        catch (Exception ex)
                        {
                        }
                    }    
                }
                
            }
            
            return allStatesV;
        }
    }
    
     ///////// end of parsing code  /////////

    public static HuntRegionCollection parseLineByLineStringToHuntLayers(String textString)
    {
        // A new parser per call; the parser holds only constants, so calls share no parse state,
        // though tag lists still accumulate in UserLayerPreferences.
        ParseHuntLayersTextFile pltf = new ParseHuntLayersTextFile();
        return pltf.parseTextString(textString);
    }
    
    //////////////////////// Inner Impl classes ///////////////////////////////////
    
    static class HuntRegionImpl implements HuntRegion
    {    
        /**
         * The user-layer vector starts empty and is filled by the parser through getUserLayersV.
         */
        public HuntRegionImpl(String name, String regionid)
        {
            _name = name;
            _regionid = regionid;
            _userLayersV = new Vector();
        }
        
        public String getName()
        {
            return _name;
        }
        
        public String getRegionid()
        {
            return _regionid;
        }
        
        /**
         * Returns the live vector, not a copy; the parser appends to it directly.
         */
        public Vector getUserLayersV()
        {
            return _userLayersV;
        }
        
        public int getType()
        {
            // Kind code 2 marks a region, against 1 for a user layer and 0 for an actual layer.
            return 2;
        }
    
        private String _name;
        private String _regionid;
        private Vector _userLayersV;
    }
    
    static class UserLayerImpl implements UserLayer
    {    
        public UserLayerImpl(String name, String layerDescription)
        {
            _name = name;
            _layerDescription = layerDescription;
        
            _actualLayersV = new Vector();
        }
        
        public String getName()
        {
            return _name;
        }
        
        public String getLayerDescription()
        {
            return _layerDescription;
        }
        
        /**
         * Live vector that the parser fills with ActualLayerImpl objects.
         */
        public Vector getActualLayersV()
        {
            return _actualLayersV;
        }
    
        public int getType()
        {
            return 1;
        }
    
        private String _name;
        private String _layerDescription;
        private Vector _actualLayersV;
    }
    
    static class HuntRegionCollectionImpl implements HuntRegionCollection
    {
        public HuntRegionCollectionImpl()
        {
            // Regions are appended in file order through getHuntRegionsV.
            _huntRegionsV = new Vector();
        }
    
        public Vector getHuntRegionsV()
        {
            return _huntRegionsV;
        }
    
        private Vector _huntRegionsV;
    }
    
    static class ActualLayerImpl implements ActualLayer
    {
        /**
         * The position fields keep the parser's defaults of 0, 0 and zoom -1 when the record
         * carried no usable position.
         */
        public ActualLayerImpl(String layerid, String name, String actualLayerDescription, String iconid, boolean enabled,
                float longitude, float latitude, int zoom)
        {
            _layerid = layerid;
            _name = name;
            _actualLayerDescription = actualLayerDescription;
            _iconid = iconid;
    
            _enabled = enabled;
            
            _longitude = longitude;
            _latitude = latitude;
            _zoom = zoom;
        }
        
        public String getLayerid()
        {
            return _layerid;
        }
    
        public String getName()
        {
            return _name;
        }
            
        public String getActualLayerDescription()
        {
            return _actualLayerDescription;
        }
    
        public String getIconid()
        {
            return _iconid;
        }
    
        public float getLongitude()
        {
            return _longitude;
        }
    
        public float getLatitude()
        {
            return _latitude;
        }
    
        public int getZoom()
        {
            return _zoom;
        }
        
        public boolean getEnabled()
        {
            return _enabled;
        }
            
        /**
         * The enabled flag is the only scalar field that can change after construction; it starts
         * from the record's default flag.
         */
        public void setEnabled(boolean val)
        {
            _enabled = val;
        }
        
        public int getType()
        {
            return 0;
        }
    
        private String _layerid;
        private String _name;
        private String _actualLayerDescription;
        private String _iconid;
        private boolean _enabled;
        private float    _longitude;
        private float    _latitude;
        private int  _zoom;
    }

}
