package milator.huntlayers;

/**
 * A node of the hunt layers tree. getType() gives 2 for a region, 1 for a user layer and 0 for an
 * actual layer.
 */
public interface HuntLayerElement {
    int getType();
}
