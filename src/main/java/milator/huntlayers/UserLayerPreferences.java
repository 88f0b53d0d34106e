package milator.huntlayers;

import com.mapbox.mapboxsdk.maps.MapView;

import java.util.Vector;

/**
 * Per-layer display preferences. Callers reach the implementation only through getInstance().
 */
public abstract class UserLayerPreferences
{
    /**
     * Stays null until the first getInstance() call.
     */
    static UserLayerPreferences s_userlayerprefs = null;

    /**
     * Creates a UserLayerPreferencesImpl on first use and returns that same object on every later
     * call.
     */
    public static UserLayerPreferences getInstance()
    {
        if ( s_userlayerprefs == null )
        {
            s_userlayerprefs = new UserLayerPreferencesImpl();
        }
        return s_userlayerprefs;
    }

    /** Set enabled flags as per preferences */
    public abstract void updateDisabledObjectsInMbglMap(MapView view);

    /** Add a tag for Layer/State Available **/
    public abstract void addTagsForObjectType(String layerid, Vector tagarray);
    /** Get stored tags for Layer/State Available **/
    public abstract Vector getTagsForObjectType(String layerid);
    /** Update layer display flag **/
    public abstract boolean updateObjectType(String layerid, String state, boolean enabledFlag);
    /** Get display flag for Layer/State Available **/
    public abstract boolean getObjectTypeEnabled(String layerid, String state);

    /** whether to keep given regions in the preferences only**/
    public abstract boolean keepLayersInTheseRegionsOnly(Vector enabledRegionsV);

    /** mark layer enabled for all states - overrides individual states **/
    public abstract boolean addObjectEnabledForAllStates(String layerid);

    /** save layer preferences **/
    public abstract void savePreferences();



}
