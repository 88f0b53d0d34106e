package milator.huntlayers;

import java.util.Vector;

/**
 * The regions read from one or more hunt layers files.
 */
public interface HuntRegionCollection {
    Vector getHuntRegionsV();
}
