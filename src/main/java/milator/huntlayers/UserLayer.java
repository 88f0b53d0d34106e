package milator.huntlayers;

import java.util.Vector;

/**
 * A group of actual layers as the user sees it.
 */
public interface UserLayer extends HuntLayerElement {
    Vector getActualLayersV();
    String getLayerDescription();
    String getName();
}
