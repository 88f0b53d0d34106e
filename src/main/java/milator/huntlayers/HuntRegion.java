package milator.huntlayers;

import java.util.Vector;

/**
 * A region (a state, or NATIONAL) holding its user layers.
 */
public interface HuntRegion extends HuntLayerElement {
    String getRegionid();
    Vector getUserLayersV();
    String getName();
}
