/*
 * Declares access to catalog URLs, per-state hunt-layer file URLs and the user's saved state
 * selection, with getInstance lazily creating one shared HuntCatalogImpl.
 */
package milator.huntlayers;

import java.util.Vector;

public abstract class HuntCatalog {

    static HuntCatalog s_hc = null;

    public static HuntCatalog getInstance()
    {
        if (s_hc == null) {
            s_hc = new HuntCatalogImpl();
        }
        return s_hc;
    }

    public abstract String getDirUrl();

    public abstract String getStatesFileUrl();
    public abstract String getStateHuntLayersFileUrl(String state);

    // Get names of the states that the user has selected
    public abstract Vector getSelectedStates();
    public abstract void saveSelectedStatesToDisk(Vector selectedstates) throws java.io.IOException;
}
