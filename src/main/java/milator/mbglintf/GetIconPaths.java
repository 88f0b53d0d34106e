/*
 * Each marker kind has a pair of static methods, one giving its asset URL and one its density.
 * Every URL comes from iconPath and every density from the one constant, so all icons are drawn
 * for the same scale. Adding a marker means adding such a pair and a matching image in the assets'
 * icons folder.
 */
package milator.mbglintf;

/**
 * Icons of the map's markers: images the app ships in its assets (icons/*.png, 32 x 32 pixels
 * drawn for a 2x screen), named by asset URL like the map's styles, and the density each image is
 * drawn for.
 */
public class GetIconPaths {

    /**
     * Shared by every icon, since all the images are made at one scale; a 32-pixel image at 2.0
     * covers 16 density-independent pixels. Changing it changes every marker at once.
     */
    private static final float ICON_DENSITY = 2.0f;

    private static String iconPath(String name) {
        return "asset://icons/" + name + ".png";
    }

    public static float get_active_current_station_density() {
        return ICON_DENSITY;
    }

    public static String get_active_current_station_icon_path() {
        return iconPath("active_current_station");
    }

    public static float get_alongroutepoint_density() {
        return ICON_DENSITY;
    }

    public static String get_alongroutepoint_icon_path() {
        return iconPath("alongroutepoint");
    }

    public static float get_default_marker_density() {
        return ICON_DENSITY;
    }

    public static String get_default_marker_icon_path() {
        return iconPath("default_marker");
    }

    public static float get_geotagged_photo_density() {
        return ICON_DENSITY;
    }

    public static String get_geotagged_photo_icon_path() {
        return iconPath("geotagged_photo");
    }

    public static float get_high_low_tide_station_density() {
        return ICON_DENSITY;
    }

    public static String get_high_low_tide_station_icon_path() {
        return iconPath("high_low_tide_station");
    }

    public static float get_mylocation_density() {
        return ICON_DENSITY;
    }

    public static String get_mylocation_icon_path() {
        return iconPath("mylocation");
    }

    public static float get_onroutepoint_density() {
        return ICON_DENSITY;
    }

    public static String get_onroutepoint_icon_path() {
        return iconPath("onroutepoint");
    }

    public static float get_predictedpath_density() {
        return ICON_DENSITY;
    }

    public static String get_predictedpath_icon_path() {
        return iconPath("predictedpath");
    }

    public static float get_search_result_density() {
        return ICON_DENSITY;
    }

    public static String get_search_result_icon_path() {
        return iconPath("search_result");
    }

    public static float get_targetroutepoint_density() {
        return ICON_DENSITY;
    }

    public static String get_targetroutepoint_icon_path() {
        return iconPath("targetroutepoint");
    }

    public static float get_tidal_current_station_density() {
        return ICON_DENSITY;
    }

    public static String get_tidal_current_station_icon_path() {
        return iconPath("tidal_current_station");
    }

    /**
     * Like every other density getter here it returns the shared constant; an image made at
     * another scale would need its own value.
     */
    public static float get_wind_direction_density() {
        return ICON_DENSITY;
    }

    public static String get_wind_direction_icon_path() {
        return iconPath("wind_direction");
    }
}
