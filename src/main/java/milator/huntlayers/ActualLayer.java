package milator.huntlayers;

/**
 * A layer of the map that can be enabled or disabled, with an optional place (zoom -1 when none).
 */
public interface ActualLayer extends HuntLayerElement {
    String getLayerid();
    String getName();
    String getActualLayerDescription();
    String getIconid();
    float getLongitude();
    float getLatitude();
    int getZoom();
    boolean getEnabled();
    void setEnabled(boolean val);
}
