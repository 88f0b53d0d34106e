package milator.aissupport;

import android.app.Activity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;

import milator.mbglintf.MapViewLayout;
import milator.storage.TrackStorePreferences;

/**
 * Reads the boat instruments' NMEA 0183 feed, a TCP stream named "host:port" by the setting
 * TrackStorePreferences.getNmeaInstrumentsFeed(). Instruments count as on from the first valid
 * sentence until the feed ends. Each MWD sentence carries the true wind direction, which is kept
 * and handed to the map screen (updateWindDirection) on its UI thread.
 */
public class NmeaInstrumentsService {
    private static volatile boolean _instrumentsOn = false;
    private static volatile double _windDirection = Double.NaN;
    private static volatile Socket _socket = null;

    public static boolean getNmeaInstrumentsOn() {
        return _instrumentsOn;
    }

    /**
     * In degrees true; NaN until a wind direction has come in.
     */
    public static double getWindDirection() {
        return _windDirection;
    }

    /**
     * Starts reading when the setting names a feed; does nothing when it names none.
     */
    public static synchronized void start(final MapViewLayout mapScreen) {
        stop();
        String feed = TrackStorePreferences.getInstance().getNmeaInstrumentsFeed();
        int colon = feed == null ? -1 : feed.lastIndexOf(':');
        if (colon <= 0) {
            return;
        }
        final String host = feed.substring(0, colon);
        final int port;
        try {
            port = Integer.parseInt(feed.substring(colon + 1).trim());
        } catch (NumberFormatException e) {
            return;
        }
        final Socket socket = new Socket();
        _socket = socket;
        Thread reader = new Thread(new Runnable() {
            public void run() {
                read(socket, host, port, mapScreen);
            }
        }, "nmea-instruments");
        reader.setDaemon(true);
        reader.start();
    }

    public static synchronized void stop() {
        if (_socket != null) {
            try {
                _socket.close();
            } catch (IOException e) {
            }
            _socket = null;
        }
        _instrumentsOn = false;
        _windDirection = Double.NaN;
    }

    private static void read(Socket socket, String host, int port, final MapViewLayout mapScreen) {
        try {
            socket.connect(new InetSocketAddress(host, port), 5000);
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "US-ASCII"));
            String line;
            while ((line = in.readLine()) != null) {
                String[] fields = parseSentence(line.trim());
                if (_socket != socket) {
                    break;
                }
                if (fields == null) {
                    continue;
                }
                _instrumentsOn = true;
                if (fields[0].endsWith("MWD") && fields.length > 2 && "T".equals(fields[2])) {
                    final double direction;
                    try {
                        direction = Double.parseDouble(fields[1]);
                    } catch (NumberFormatException e) {
                        continue;
                    }
                    ((Activity) mapScreen.getContext()).runOnUiThread(new Runnable() {
                        public void run() {
                            mapScreen.updateWindDirection(direction);
                        }
                    });
                    _windDirection = direction;
                }
            }
        } catch (IOException e) {
        }
        synchronized (NmeaInstrumentsService.class) {
            if (_socket == socket || _socket == null) {
                _instrumentsOn = false;
            }
        }
    }

    /**
     * The fields of "$<talker+type>,f1,...*hh" with the address first, or null when the line is
     * not a sentence or its checksum does not match.
     */
    static String[] parseSentence(String line) {
        int star = line.lastIndexOf('*');
        if (!line.startsWith("$") || star < 0 || star + 3 != line.length()) {
            return null;
        }
        int sum = 0;
        for (int i = 1; i < star; i++) {
            sum ^= line.charAt(i);
        }
        try {
            if (Integer.parseInt(line.substring(star + 1), 16) != sum) {
                return null;
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return line.substring(1, star).split(",", -1);
    }
}
