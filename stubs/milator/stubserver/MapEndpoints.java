package milator.stubserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * STAND-IN (part of StubServer) for the server's map endpoints, computed from maps/regions.csv and
 * maps/places.csv under the data folder:
 * - /maps/dsn-to-mapkey (POST "dsns", comma-joined download-grid cell names "L<level>_<south>_<west>"):
 *   the keydsn elements of the maps covering them, or an error element when none is covered;
 * - /maps/download/<map key>.zip: the map's archive (mapinfo.txt: key, view, region, bounds, and the
 *   places inside it, in the key/value format the app reads);
 * - /search (POST fname, optionally state, lat and lon): the places whose name holds fname, nearest
 *   first, as place elements, or an error element;
 * - /maps/maplist.txt: the map list of the test screen, the data file as it is.
 */
class MapEndpoints {

    /** Cell size in degrees of grid levels 0, 1 and 2, as the map draws the download grid. */
    private static final double[] GRID_CELL_DEGREES = {2.0, 1.0, 0.5};
    private static final Pattern CELL = Pattern.compile("L(\\d)_(-?\\d+\\.\\d+)_(-?\\d+\\.\\d+)");

    /** Lines of a data csv, comments and blank lines left out, split on commas. */
    private static List<String[]> rows(StubServer.Request req, String file) throws IOException {
        List<String[]> rows = new ArrayList<String[]>();
        for (String line : req.server.readData(file).split("\n")) {
            line = line.trim();
            if (!line.isEmpty() && !line.startsWith("#"))
                rows.add(line.split("\\s*,\\s*"));
        }
        return rows;
    }

    private static StubServer.Answer xml(String text) {
        return new StubServer.Answer(200, "text/xml; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** The cell's west, south, east, north, or null for a name that is not a cell. */
    private static double[] cellBounds(String cell) {
        Matcher m = CELL.matcher(cell);
        if (!m.matches() || Integer.parseInt(m.group(1)) >= GRID_CELL_DEGREES.length)
            return null;
        double size = GRID_CELL_DEGREES[Integer.parseInt(m.group(1))];
        double south = Double.parseDouble(m.group(2));
        double west = Double.parseDouble(m.group(3));
        return new double[] {west, south, west + size, south + size};
    }

    /** The first region (key,name,west,south,east,north) that overlaps the bounds, or null. */
    private static String[] regionOver(List<String[]> regions, double[] b) {
        for (String[] r : regions) {
            if (b[0] < Double.parseDouble(r[4]) && b[2] > Double.parseDouble(r[2])
                    && b[1] < Double.parseDouble(r[5]) && b[3] > Double.parseDouble(r[3]))
                return r;
        }
        return null;
    }

    static StubServer.Answer dsnToMapkey(StubServer.Request req) throws IOException {
        List<String[]> regions = rows(req, "maps/regions.csv");
        StringBuilder sb = new StringBuilder();
        for (String dsn : req.param("dsns").split(",")) {
            double[] b = cellBounds(dsn.trim());
            String[] region = (b == null) ? null : regionOver(regions, b);
            if (region != null)
                sb.append("<keydsn key=\"").append(esc(region[0] + "_" + dsn.trim()))
                        .append("\" dsn=\"").append(esc(dsn.trim())).append("\"/>");
        }
        if (sb.length() == 0)
            return xml("<error>No maps are available for the selected area.</error>");
        return xml("<dsnkeys>" + sb + "</dsnkeys>");
    }

    static StubServer.Answer download(StubServer.Request req) throws IOException {
        String name = req.path.substring(req.path.lastIndexOf('/') + 1);
        String key = name.endsWith(".zip") ? name.substring(0, name.length() - 4) : name;
        int sep = key.indexOf('_');
        double[] b = (sep < 0) ? null : cellBounds(key.substring(sep + 1));
        String[] region = (b == null) ? null : regionOver(rows(req, "maps/regions.csv"), b);
        if (region == null || !region[0].equals(key.substring(0, sep)))
            return StubServer.Answer.text(404, "no such map: " + key);
        StringBuilder info = new StringBuilder("key,value\n");
        info.append("key\n").append(key).append("\nview\n").append(key.substring(sep + 1))
                .append("\nregion\n").append(region[1]).append("\nbounds\n")
                .append(String.format(Locale.US, "%.2f,%.2f,%.2f,%.2f", b[0], b[1], b[2], b[3])).append('\n');
        for (String[] p : rows(req, "maps/places.csv")) {
            double lat = Double.parseDouble(p[2]), lon = Double.parseDouble(p[3]);
            if (lon >= b[0] && lon < b[2] && lat >= b[1] && lat < b[3])
                info.append("place\n").append(p[0]).append(',').append(p[2]).append(',').append(p[3]).append('\n');
        }
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(buf)) {
            zip.putNextEntry(new ZipEntry("mapinfo.txt"));
            zip.write(info.toString().getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return StubServer.Answer.bytes(buf.toByteArray(), "application/zip");
    }

    static StubServer.Answer search(StubServer.Request req) throws IOException {
        String fname = req.param("fname").trim().toLowerCase(Locale.ROOT);
        if (fname.isEmpty())
            return xml("<error>Please enter a place name to search for.</error>");
        List<String[]> hits = new ArrayList<String[]>();
        for (String[] p : rows(req, "maps/places.csv")) {
            if (p[0].toLowerCase(Locale.ROOT).contains(fname)
                    && (req.param("state").isEmpty() || req.param("state").equals(p[1])))
                hits.add(p);
        }
        if (hits.isEmpty())
            return xml("<error>No place named \"" + esc(req.param("fname").trim()) + "\" was found.</error>");
        if (!req.param("lat").isEmpty() && !req.param("lon").isEmpty()) {
            final double lat = Double.parseDouble(req.param("lat"));
            final double lon = Double.parseDouble(req.param("lon"));
            hits.sort((a, c) -> Double.compare(
                    Math.hypot(Double.parseDouble(a[2]) - lat, Double.parseDouble(a[3]) - lon),
                    Math.hypot(Double.parseDouble(c[2]) - lat, Double.parseDouble(c[3]) - lon)));
        }
        List<String[]> regions = rows(req, "maps/regions.csv");
        StringBuilder sb = new StringBuilder("<searchresults>");
        for (String[] p : hits) {
            String display = p[0];
            for (String[] r : regions) {
                if (r[0].equals(p[1]))
                    display += ", " + r[1];
            }
            sb.append("<place display_name=\"").append(esc(display)).append("\" lat=\"").append(p[2])
                    .append("\" lon=\"").append(p[3]).append("\"/>");
        }
        return xml(sb.append("</searchresults>").toString());
    }

    static StubServer.Answer mapList(StubServer.Request req) throws IOException {
        return StubServer.Answer.text(req.server.readData("maps/maplist.txt"));
    }
}
