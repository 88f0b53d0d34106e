/*
 * Stand-in for the boat's instruments (a device): a TCP feed on localhost that sends NMEA 0183
 * MWD (wind direction and speed) sentences to every connected reader. Its name, "host:port",
 * is what the instruments feed setting holds.
 */
package milator.stubinstruments;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Locale;
import java.util.Vector;

public class NmeaInstrumentsFeed {
    private final ServerSocket _server;
    private final Vector<Socket> _clients = new Vector<Socket>();

    private NmeaInstrumentsFeed() throws IOException {
        _server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(new Runnable() {
            public void run() {
                try {
                    while (true) {
                        _clients.addElement(_server.accept());
                    }
                } catch (IOException e) {
                }
            }
        }, "nmea-feed");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public static NmeaInstrumentsFeed start() throws IOException {
        return new NmeaInstrumentsFeed();
    }

    public String getFeedName() {
        return "127.0.0.1:" + _server.getLocalPort();
    }

    public int getReaderCount() {
        return _clients.size();
    }

    /**
     * Sends the wind from this direction (degrees true) at this speed (knots).
     */
    public void sendWind(double directionTrue, double speedKnots) {
        String body = String.format(Locale.US, "WIMWD,%.1f,T,,M,%.1f,N,%.1f,M",
                directionTrue, speedKnots, speedKnots * 0.514444);
        int sum = 0;
        for (int i = 0; i < body.length(); i++) {
            sum ^= body.charAt(i);
        }
        byte[] line = String.format("$%s*%02X\r\n", body, sum).getBytes();
        for (Socket s : new Vector<Socket>(_clients)) {
            try {
                OutputStream out = s.getOutputStream();
                out.write(line);
                out.flush();
            } catch (IOException e) {
                _clients.removeElement(s);
            }
        }
    }

    public void stop() throws IOException {
        _server.close();
        for (Socket s : new Vector<Socket>(_clients)) {
            s.close();
        }
        _clients.clear();
    }
}
