package milator.view;

import milator.marineweather.StationEntry;

/**
 * Shows the data of a tide or current station tapped on the map, in the info dialog (id 1).
 */
public class LaunchStationDataActivityUtil {

    private final ActivityWithBuiltInDialogs _activity;
    private final StationEntry _entry;

    public LaunchStationDataActivityUtil(ActivityWithBuiltInDialogs activity, StationEntry entry) {
        _activity = activity;
        _entry = entry;
    }

    private static String typeName(int type) {
        switch (type) {
            // the type codes of StationEntry.makeStationEntry
            case 0:
                return "High/low tide station";
            case 1:
                return "Tidal current station";
            case 2:
                return "Active current station";
        }
        return "Station";
    }

    public void execute() {
        String message = typeName(_entry.getType()) + "\n"
                + "Id: " + _entry.getStationId() + "\n"
                + "Latitude: " + _entry.getLatitude() + "\n"
                + "Longitude: " + _entry.getLongitude();
        _activity.prepareInfoDialog(_entry.getStationName(), message, null);
        _activity.showDialog(ActivityWithBuiltInDialogs.INFO_DIALOG);
    }
}
