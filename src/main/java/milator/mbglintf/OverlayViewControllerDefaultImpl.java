package milator.mbglintf;

/**
 * An OverlayViewController that ignores every event and uses no tap; subclasses override what
 * they need.
 */
public class OverlayViewControllerDefaultImpl implements OverlayViewController {
    public void mapViewUpdated() {
    }

    public void mapViewUpdateFinished() {
    }

    public void reposition_children(boolean changed, int l, int t, int r, int b) {
    }

    public boolean handleSingleTap(float xclick, float yclick) {
        return false;
    }

    public boolean handleLongTouch(float xclick, float yclick) {
        return false;
    }
}
