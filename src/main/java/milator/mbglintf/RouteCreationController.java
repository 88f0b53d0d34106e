/*
 * Runs route editing on the map screen over an EditableRoute and the AddEditableRouteToMap that
 * draws it. startRouteEditing sets the route, its track entry and its map drawing together, and
 * endRouteEditing saves and clears all three; a non-null _route is what marks editing as on. Each
 * button or dialog action first changes the EditableRoute, then asks the map drawing to update the
 * layer at the same index, so model and pins stay in step. Taps on pins arrive through the
 * TapOnRoutePointListener methods and open a Rename/Move/Delete dialog. A move is two-step: the
 * chosen point is remembered in _movingIndex and _movingWayPoint until "Move here" or "Cancel".
 */
package milator.mbglintf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mapbox.mapboxsdk.geometry.LatLng;

import milator.pois.Poi;
import milator.pois.PoiCollection;
import milator.storage.TrackStore;
import milator.storage.TrackStoreException;
import milator.tracker.EditableRoute;
import milator.view.ActivityWithBuiltInDialogs;

/**
 * Route editing on the map screen. "<== New point" adds a route point under the crosshair and
 * "Delete Last" removes the last one; a tap on a route point or waypoint offers to rename, move
 * or delete it. A move is finished with the move-point view once the crosshair is over the new
 * place. Done saves the route to its track entry and ends editing.
 */
public class RouteCreationController implements AddEditableRouteToMap.TapOnRoutePointListener {
    /**
     * Order matters: showPointActions treats item 0 as rename, 1 as move and anything else as
     * delete.
     */
    private static final String[] POINT_ACTIONS = {"Rename", "Move", "Delete"};

    private final ActivityWithBuiltInDialogs _activity;
    private final MapViewLayout _mlv;
    private final Button _newPointButton;
    private final Button _deleteLastButton;
    private final LinearLayout _topView;
    private final TextView _titleView;
    private final LinearLayout _movePointView;

    /**
     * Set and cleared together with _route and _routeOnMap; null means the route is not saved on
     * Done.
     */
    private TrackStore.TrackEntry _trackEntry = null;
    private EditableRoute _route = null;
    private AddEditableRouteToMap _routeOnMap = null;
    /**
     * Point picked for the pending move, or -1 when no move is pending.
     */
    private int _movingIndex = -1;
    private boolean _movingWayPoint = false;

    /**
     * b1 becomes the add-point button and b2 the delete-last button; both are owned by the
     * caller's layout, and this class only sets their listeners and visibility.
     */
    public RouteCreationController(ActivityWithBuiltInDialogs activity, MapViewLayout mlv, Button b1, Button b2) {
        _activity = activity;
        _mlv = mlv;
        _newPointButton = b1;
        _deleteLastButton = b2;
        _newPointButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                addPointAtCrossHair();
            }
        });
        _deleteLastButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                deleteLastPoint();
            }
        });
        // Delete Last stays hidden until editing starts.
        _deleteLastButton.setVisibility(View.GONE);

        _topView = new LinearLayout(activity);
        _topView.setBackgroundColor(Color.rgb(0x20, 0x40, 0x70));
        _titleView = new TextView(activity);
        _titleView.setTextColor(Color.WHITE);
        // Weight 1 with zero width lets the title take the space left beside Done.
        _topView.addView(_titleView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        _topView.addView(makeButton("Done", new View.OnClickListener() {
            public void onClick(View v) {
                endRouteEditing();
            }
        }));

        _movePointView = new LinearLayout(activity);
        _movePointView.addView(makeButton("Move here", new View.OnClickListener() {
            public void onClick(View v) {
                movePointToCrossHair();
            }
        }));
        _movePointView.addView(makeButton("Cancel", new View.OnClickListener() {
            public void onClick(View v) {
                hideMovePointView();
            }
        }));
    }

    private Button makeButton(String text, View.OnClickListener listener) {
        Button b = new Button(_activity);
        b.setText(text);
        b.setOnClickListener(listener);
        return b;
    }

    /**
     * The caller places the bar in its layout; this class only changes its visibility.
     */
    public View getTopView() {
        return _topView;
    }

    public View getMovePointView() {
        return _movePointView;
    }

    public boolean isRouteEditingOn() {
        return _route != null;
    }

    /** Shows the route for editing; a route being edited before is saved first. */
    public void startRouteEditing(TrackStore.TrackEntry trackEntry, EditableRoute editableRoute) {
        if (isRouteEditingOn())
            endRouteEditing();
        _trackEntry = trackEntry;
        _route = editableRoute;
        // Passing this as listener sends taps on the drawn points back to tappedOnRoutePoint and
        // tappedOnAlongRouteWayPoint.
        _routeOnMap = new AddEditableRouteToMap(_mlv, editableRoute, this, true, true, true);
        _routeOnMap.setUpMGLOverlays(AddEditableRouteToMap.ADD_PIN_FOR_ALL_LON_LATS);
        // A null entry is allowed; the title then reads "Editing route" and Done saves nothing.
        _titleView.setText("Editing " + (trackEntry != null ? trackEntry.getName() : "route"));
        _topView.setVisibility(View.VISIBLE);
        _newPointButton.setVisibility(View.VISIBLE);
        _deleteLastButton.setVisibility(View.VISIBLE);
        _mlv.setUpRouteEditing(true);
    }

    /**
     * Expects an edit in progress, since _routeOnMap is dereferenced. A failed save shows the
     * error dialog but editing still ends and the route is dropped from the map.
     */
    private void endRouteEditing() {
        if (_trackEntry != null) {
            try {
                _trackEntry.saveRoute(_route);
            } catch (TrackStoreException e) {
                _activity.prepareInfoDialog("Route not saved", e.getMessage(), null);
                _activity.showDialog(ActivityWithBuiltInDialogs.INFO_DIALOG);
            }
        }
        _routeOnMap.deallocObject();
        _routeOnMap = null;
        _route = null;
        _trackEntry = null;
        // Also resets _movingIndex, so a pending move cannot outlive the route it belonged to.
        hideMovePointView();
        _topView.setVisibility(View.GONE);
        _newPointButton.setVisibility(View.GONE);
        _deleteLastButton.setVisibility(View.GONE);
        _mlv.setUpRouteEditing(false);
    }

    /**
     * The crosshair marks the map's centre, so the centre coordinate is where new and moved points
     * go.
     */
    private LatLng getCrossHairPosition() {
        return _mlv.getMapView().getCenterCoordinate();
    }

    private void addPointAtCrossHair() {
        if (!isRouteEditingOn())
            return;
        LatLng pos = getCrossHairPosition();
        _route.addLonLat((float) pos.getLongitude(), (float) pos.getLatitude());
        // The line is redrawn to reach the new point, then only the newly added last lon/lat gets
        // a pin.
        _routeOnMap.redrawRouteline();
        _routeOnMap.addNewOnRoutePointUILayer(AddEditableRouteToMap.ADD_PIN_FOR_LAST_LON_LAT);
    }

    private void deleteLastPoint() {
        if (!isRouteEditingOn())
            return;
        // An empty route gives -1, and nothing is deleted.
        int last = _route.getRoutePoints().getSize() - 1;
        if (last >= 0) {
            _route.deleteRoutePoint(last);
            _routeOnMap.deleteRoutePointUILayer(last);
        }
    }

    public void tappedOnRoutePoint(int tappedIndex) {
        showPointActions(tappedIndex, false);
    }

    public void tappedOnAlongRouteWayPoint(int tappedIndex) {
        showPointActions(tappedIndex, true);
    }

    private Poi getPoint(int index, boolean wayPoint) {
        return wayPoint ? _route.getAlongRouteWayPoint(index) : _route.getRoutePoint(index);
    }

    /**
     * The index comes from the tapped layer and is used for both the model and the UI layer.
     */
    private void showPointActions(final int index, final boolean wayPoint) {
        Poi poi = getPoint(index, wayPoint);
        if (poi == null)
            return;
        // An unnamed point is titled by its 1-based position, e.g. route point index 2 shows
        // "Route point 3".
        String title = poi.getName().length() > 0 ? poi.getName()
                : (wayPoint ? "Waypoint " : "Route point ") + (index + 1);
        new AlertDialog.Builder(_activity)
                .setTitle(title)
                .setItems(POINT_ACTIONS, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            askForName(index, wayPoint);
                        } else if (which == 1) {
                            // A move only records its target here; the point moves when "Move
                            // here" is tapped.
                            _movingIndex = index;
                            _movingWayPoint = wayPoint;
                            _movePointView.setVisibility(View.VISIBLE);
                        } else {
                            deletePoint(index, wayPoint);
                        }
                    }
                })
                .show();
    }

    /**
     * The dialog answers later, so the listener checks again that editing is still on before
     * touching the route.
     */
    private void askForName(final int index, final boolean wayPoint) {
        _activity.prepareTextInputDialog("Rename", "New name:", new ActivityWithBuiltInDialogs.TextInputListener() {
            public void onTextEntered(String textEntered) {
                if (!isRouteEditingOn())
                    return;
                if (wayPoint) {
                    Poi poi = _route.getAlongRouteWayPoint(index);
                    // Waypoints are renamed by replacing them with a new Poi at the same place,
                    // taking the route's current zoom.
                    _route.getAlongRouteWayPoints().setElementAt(
                            new Poi(textEntered, poi.getLatitude(), poi.getLongitude(), _route.getZoom()), index);
                    _routeOnMap.renameAlongRouteWayPointUILayer(index);
                } else {
                    _route.renameRoutePoint(index, textEntered);
                    _routeOnMap.renameRoutePointUILayer(index);
                }
            }
        });
        _activity.showDialog(ActivityWithBuiltInDialogs.TEXT_INPUT_DIALOG);
    }

    /**
     * Model first, then the UI layer with the same index.
     */
    private void deletePoint(int index, boolean wayPoint) {
        if (wayPoint) {
            _route.getAlongRouteWayPoints().removeElementAt(index);
            _routeOnMap.deleteAlongRouteWayPointUILayer(index);
        } else {
            _route.deleteRoutePoint(index);
            _routeOnMap.deleteRoutePointUILayer(index);
        }
    }

    private void movePointToCrossHair() {
        // Acts only while editing and while the remembered point still exists.
        if (isRouteEditingOn() && getPoint(_movingIndex, _movingWayPoint) != null) {
            LatLng pos = getCrossHairPosition();
            float lon = (float) pos.getLongitude();
            float lat = (float) pos.getLatitude();
            if (_movingWayPoint) {
                PoiCollection wayPoints = _route.getAlongRouteWayPoints();
                String name = wayPoints.elementAt(_movingIndex).getName();
                // Poi takes latitude before longitude, while moveRoutePoint below takes longitude
                // first.
                wayPoints.setElementAt(new Poi(name, lat, lon, _route.getZoom()), _movingIndex);
                _routeOnMap.moveAlongRouteWayPointUILayer(_movingIndex);
            } else {
                _route.moveRoutePoint(_movingIndex, lon, lat);
                _routeOnMap.moveRoutePointUILayer(_movingIndex);
            }
        }
        // Runs on every path, which also clears _movingIndex.
        hideMovePointView();
    }

    private void hideMovePointView() {
        _movingIndex = -1;
        _movePointView.setVisibility(View.GONE);
    }
}
