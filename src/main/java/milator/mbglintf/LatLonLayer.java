/*
 * Shows the map centre's latitude and longitude in the layout's lat/lon text view, formatted
 * through the shared TrackStorePreferences, while the layer is registered as an overlay
 * controller. Map updates call updateLatLonText, which rewrites the view only when the formatted
 * string has changed.
 */
package milator.mbglintf;

import android.view.View;
import android.widget.TextView;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;

import milator.storage.TrackStorePreferences;

public class LatLonLayer extends OverlayViewControllerDefaultImpl {
    private TextView _latLonTextView;
    private MapViewLayout _mlv;
    private String _stringDrawn;

    public LatLonLayer(MapViewLayout mlv) {
        _mlv = mlv;
        _latLonTextView = mlv.getLatLonView();
        _stringDrawn = "";
    }

    /**
     * _stringDrawn starts empty and the built string always contains a comma, so the first update
     * always sets the text. After that, panning that leaves the formatted coordinates the same
     * does not touch the view.
     */
    private void updateLatLonText() {
        MapView mapView = _mlv._mapView;
        LatLng latlng = mapView.getCenterCoordinate();
        float clon = (float)latlng.getLongitude();
        float clat = (float)latlng.getLatitude();
        TrackStorePreferences prefs = TrackStorePreferences.getInstance();
        String str = prefs.getLatitude(clat) + "," + prefs.getLongitude(clon);
        if (!_stringDrawn.equals(str)) {
            _latLonTextView.setText(str);
            _stringDrawn = str;
        }
    }

    /**
     * Checking containsOverlayViewController keeps the layer from being added twice. Showing the
     * layer also refreshes the text at once instead of waiting for the next map update.
     */
    public void showLatLonLayer(MapViewLayout mlv, boolean showLayer) {
        boolean alreadyAdded = mlv.containsOverlayViewController(this);
        if (showLayer) {
            if (!alreadyAdded) {
                mlv.addOverlayViewController(this, null);
            }

            _latLonTextView.setVisibility(View.VISIBLE);
            updateLatLonText();
        } else {
            if (alreadyAdded) {
                mlv.removeOverlayViewController(this);
            }
            _latLonTextView.setVisibility(View.GONE);
        }
    }

    @Override
    public void reposition_children(boolean changed, int l, int t, int r, int b) {
        // do nothing
    }

    @Override
    public void mapViewUpdated() {
        updateLatLonText();
    }
}
