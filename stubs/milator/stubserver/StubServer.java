package milator.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * STAND-IN for the app's server (there is none to be had): a small HTTP server on a free
 * localhost port, answering from the data files under stubs/server-data/ (or the folder named by
 * the system property "stubserver.data"). Point the app at it with
 * TrackStorePreferences.getInstance().setServerBaseUrl(server.getBaseUrl()).
 *
 * Adding an endpoint: write a method (here or as a static method of a class of your own in this
 * package) taking a Request and returning an Answer, and add one endpoint(...) line to
 * addEndpoints(). Paths match by prefix, longest first; answers are computed from data files.
 */
public class StubServer {

	/** One request: method, path, and the query and form parameters (POST bodies decoded). */
	public static class Request {
		public final String method;
		public final String path;
		public final Map<String, String> params;
		public final byte[] body;
		public final StubServer server;

		Request(String method, String path, Map<String, String> params, byte[] body, StubServer server) {
			this.method = method;
			this.path = path;
			this.params = params;
			this.body = body;
			this.server = server;
		}

		public String param(String name) {
			String v = params.get(name);
			return v == null ? "" : v;
		}
	}

	/** One answer: status, content type and body. */
	public static class Answer {
		public final int status;
		public final String contentType;
		public final byte[] body;

		public Answer(int status, String contentType, byte[] body) {
			this.status = status;
			this.contentType = contentType;
			this.body = body;
		}

		public static Answer text(String text) {
			return text(200, text);
		}

		public static Answer text(int status, String text) {
			return new Answer(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
		}

		public static Answer bytes(byte[] body, String contentType) {
			return new Answer(200, contentType, body);
		}
	}

	public interface Endpoint {
		Answer answer(Request request) throws IOException;
	}

	private final Map<String, Endpoint> _endpoints = new LinkedHashMap<String, Endpoint>();
	private final File _dataDir;
	private HttpServer _server;

	private StubServer(File dataDir) {
		_dataDir = dataDir;
	}

	/** The endpoints: one line each. */
	private void addEndpoints() {
		endpoint("/basemaps/sources", this::baseMapSources);
		endpoint("/subscriptions", this::subscriptions);
		endpoint("/rating/params", this::ratingParams);
		endpoint("/maps/dsn-to-mapkey", MapEndpoints::dsnToMapkey);
		endpoint("/maps/download/", MapEndpoints::download);
		endpoint("/maps/maplist.txt", MapEndpoints::mapList);
		endpoint("/search", MapEndpoints::search);
		endpoint("/hunt/catalog.zip", HuntEndpoints::catalog);
		endpoint("/hunt/states", HuntEndpoints::states);
		endpoint("/marine/stations/", this::stations);
	}

	private void endpoint(String pathPrefix, Endpoint endpoint) {
		_endpoints.put(pathPrefix, endpoint);
	}

	public static StubServer start() throws IOException {
		String dir = System.getProperty("stubserver.data", "stubs/server-data");
		StubServer s = new StubServer(new File(dir).getAbsoluteFile());
		s.addEndpoints();
		s._server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		s._server.createContext("/", s::handle);
		s._server.start();
		return s;
	}

	public String getBaseUrl() {
		return "http://127.0.0.1:" + _server.getAddress().getPort();
	}

	public void stop() {
		_server.stop(0);
	}

	/** A file under the data folder. */
	public File dataFile(String relativePath) {
		return new File(_dataDir, relativePath);
	}

	public String readData(String relativePath) throws IOException {
		return new String(Files.readAllBytes(dataFile(relativePath).toPath()), StandardCharsets.UTF_8);
	}

	private void handle(HttpExchange ex) throws IOException {
		Answer answer;
		try {
			String path = ex.getRequestURI().getPath();
			byte[] body = readAll(ex.getRequestBody());
			Map<String, String> params = new LinkedHashMap<String, String>();
			parseForm(ex.getRequestURI().getRawQuery(), params);
			List<String> type = ex.getRequestHeaders().get("Content-Type");
			if (type != null && !type.isEmpty() && type.get(0).startsWith("application/x-www-form-urlencoded"))
				parseForm(new String(body, StandardCharsets.UTF_8), params);
			Endpoint endpoint = null;
			int best = -1;
			for (Map.Entry<String, Endpoint> e : _endpoints.entrySet()) {
				if (path.startsWith(e.getKey()) && e.getKey().length() > best) {
					endpoint = e.getValue();
					best = e.getKey().length();
				}
			}
			if (endpoint == null)
				answer = Answer.text(404, "no such endpoint: " + path);
			else
				answer = endpoint.answer(new Request(ex.getRequestMethod(), path, params, body, this));
		} catch (Exception e) {
			answer = Answer.text(500, e.toString());
		}
		ex.getResponseHeaders().set("Content-Type", answer.contentType);
		ex.sendResponseHeaders(answer.status, answer.body.length == 0 ? -1 : answer.body.length);
		OutputStream out = ex.getResponseBody();
		out.write(answer.body);
		out.close();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] chunk = new byte[8192];
		int n;
		while ((n = in.read(chunk)) != -1)
			buf.write(chunk, 0, n);
		return buf.toByteArray();
	}

	private static void parseForm(String text, Map<String, String> into) {
		if (text == null || text.isEmpty())
			return;
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			into.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
	}

	/**
	 * The background-map source list, from basemaps/sources.csv (one "key,name,url,vector" line
	 * per source, '#' lines skipped; a url starting with '/' is on this server): the app's format,
	 * a header line then four lines per source (key, name, url, 1 for a vector style else 0).
	 */
	private Answer baseMapSources(Request req) throws IOException {
		StringBuilder sb = new StringBuilder("key,name,url,isstyle\n");
		for (String line : readData("basemaps/sources.csv").split("\n")) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#"))
				continue;
			String[] f = line.split(",", 4);
			if (f.length < 4)
				continue;
			String url = f[2].trim().startsWith("/") ? getBaseUrl() + f[2].trim() : f[2].trim();
			boolean vector = Boolean.parseBoolean(f[3].trim());
			sb.append(f[0].trim()).append('\n').append(f[1].trim()).append('\n')
					.append(url).append('\n').append(vector ? "1" : "0").append('\n');
		}
		return Answer.text(sb.toString());
	}

	/** The subscription service stands for a licence server, so it always refuses. */
	private Answer subscriptions(Request req) {
		return Answer.text(403, "subscription refused for package " + req.param("package"));
	}

	/** The tide and current stations of one type, from stations/<type>.txt (the app's record format). */
	private Answer stations(Request req) throws IOException {
		int type = Integer.parseInt(req.path.substring("/marine/stations/".length()).replace(".txt", ""));
		return Answer.text(readData("stations/" + type + ".txt"));
	}

	/** The rating prompt's parameters, from rating_params.txt (key/value lines, as the app reads them). */
	private Answer ratingParams(Request req) throws IOException {
		return Answer.text(readData("rating_params.txt"));
	}
}
