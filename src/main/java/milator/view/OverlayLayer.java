package milator.view;

/**
 * A layer drawn over the map. MapViewLayout's add/remove/redraw methods for it are kept but
 * unused: the map's overlays are OverlayViewControllers.
 */
public class OverlayLayer {
}
