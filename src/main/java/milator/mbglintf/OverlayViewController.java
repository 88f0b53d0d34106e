package milator.mbglintf;

/**
 * Something drawn over the map that MapViewLayout keeps in step with the map: it hears of camera
 * changes and layout, and is offered taps (most recently added first) before the map.
 */
public interface OverlayViewController {
    void mapViewUpdated();

    void mapViewUpdateFinished();

    void reposition_children(boolean changed, int l, int t, int r, int b);

    /** Returns true when the tap was used, which ends the walk over the controllers. */
    boolean handleSingleTap(float xclick, float yclick);

    boolean handleLongTouch(float xclick, float yclick);
}
