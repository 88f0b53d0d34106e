package milator.mbglintf;

import android.graphics.Color;
import android.location.Location;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import milator.pois.Poi;
import milator.routeassist.RouteAugmentedWithAssistance;
import milator.storage.TrackStorePreferences;
import milator.tracker.EditableRoute;
import milator.tracker.RouteAssistUIListener;
import milator.tracker.RouteAssistanceService;
import milator.tracker.TrackManager;
import milator.util.MathUtil;

/**
 * The map screen's part of route assistance: the status bar naming the route point to reach next
 * (with its distance once my location is known), the ETA button, and the route on the map.
 */
public class RouteStatusBarBuilder implements RouteAssistUIListener {
    private final MapViewLayout _mlv;
    private final LinearLayout _view;
    private final TextView _statusText;
    private Button _etaButton;
    private RouteAugmentedWithAssistance _route = null;
    private AddEditableRouteToMap _routeOnMap = null;

    public RouteStatusBarBuilder(MapViewLayout mlv) {
        _mlv = mlv;
        _view = new LinearLayout(mlv.getContext());
        _view.setBackgroundColor(Color.rgb(0x20, 0x40, 0x70));
        _statusText = new TextView(mlv.getContext());
        _statusText.setTextColor(Color.WHITE);
        _view.addView(_statusText);
    }

    public View getView() {
        return _view;
    }

    public void setVisibility(int visibility) {
        _view.setVisibility(visibility);
    }

    public Button getEtaButton() {
        return _etaButton;
    }

    public void setEtaButton(Button b) {
        _etaButton = b;
    }

    /** Shows the route, its next route point and the bars, replacing any route shown before. */
    public void addUIElementsToMap(RouteAugmentedWithAssistance route) {
        removeRouteFromMap();
        _route = route;
        _routeOnMap = new AddEditableRouteToMap(_mlv, route.getRoute(), null, false, true, true);
        _routeOnMap.setUpMGLOverlays(AddEditableRouteToMap.ADD_PIN_FOR_ON_ROUTE_POIS);
        showStatus(null);
        setVisibility(View.VISIBLE);
        _etaButton.setVisibility(View.VISIBLE);
        RouteAssistanceService.setAssistedRoute(route.getRoute());
        RouteAssistanceService.setRouteAssistanceOn(true);
    }

    public void removeUIElementsFromMap() {
        removeRouteFromMap();
        setVisibility(View.GONE);
        _etaButton.setVisibility(View.GONE);
        RouteAssistanceService.setRouteAssistanceOn(false);
        RouteAssistanceService.setAssistedRoute(null);
    }

    private void removeRouteFromMap() {
        if (_routeOnMap != null) {
            _routeOnMap.deallocObject();
            _routeOnMap = null;
        }
        _route = null;
    }

    /** Centres the map on my last known location and tells the distance and ETA to the next route point. */
    public void mylocationActionInRouteAssistanceMode() {
        Location loc = TrackManager.getLastKnownLocation();
        if (loc != null && _route != null) {
            _mlv.moveMapToLonLat(loc.getLongitude(), loc.getLatitude());
            showStatus(loc);
        }
    }

    /** Tells the distance and ETA from the fix, and puts the target icon on the next route point. */
    public void routeAssistanceLocationUpdated(Location loc) {
        if (_route != null) {
            showStatus(loc);
            _routeOnMap.updateTargetPointIconIfNecessary();
        }
    }

    private void showStatus(Location loc) {
        EditableRoute route = _route.getRoute();
        int target = route.getUserIntData();
        Poi poi = route.getRoutePoint(target);
        String eta = "ETA --";
        if (poi == null) {
            _statusText.setText("No route point to reach");
        } else {
            String name = poi.getName().length() > 0 ? poi.getName() : "point " + (target + 1);
            String text = "Next: " + name;
            if (loc != null) {
                double meters = MathUtil.distanceLatLongAccurate(loc.getLatitude(), loc.getLongitude(),
                        poi.getLatitude(), poi.getLongitude());
                text += ", " + TrackStorePreferences.getInstance().getDistanceWithUnits(meters);
                if (loc.hasSpeed() && loc.getSpeed() > 0) {
                    long arrival = System.currentTimeMillis() + (long) (meters / loc.getSpeed() * 1000);
                    eta = "ETA " + new SimpleDateFormat("HH:mm", Locale.US).format(new Date(arrival));
                }
            }
            _statusText.setText(text);
        }
        _etaButton.setText(eta);
    }
}
