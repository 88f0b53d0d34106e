/*
 * Stand-in for com.mapbox.mapboxsdk.Mapbox of the forked Mapbox GL Android map (not served by any
 * registry). It only keeps the application context and the token the app passes.
 */
package com.mapbox.mapboxsdk;

import android.content.Context;

public class Mapbox {

    private static Mapbox _instance;

    private final Context _context;
    private final String _accessToken;

    private Mapbox(Context context, String accessToken) {
        _context = context;
        _accessToken = accessToken;
    }

    public static synchronized Mapbox getInstance(Context context, String accessToken) {
        if (_instance == null) {
            _instance = new Mapbox(context.getApplicationContext(), accessToken);
        }
        return _instance;
    }
}
