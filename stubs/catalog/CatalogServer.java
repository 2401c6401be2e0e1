/*
 * Stand-in for the movie app's catalog server, which cannot be had here. It serves the files in
 * its data folder (update.xml, movcatlist.xml, img/) and answers movielist.xml for real from the
 * catalog movies.xml: by keyword, or by category and subcategory, then paged by offset and count.
 * Start it with: java stubs/catalog/CatalogServer.java [data folder]
 */
package catalog;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CatalogServer {
	/** The port that the app's server_url names. */
	public static final int PORT = 8765;
	private static final Pattern ATTRIBUTE = Pattern.compile("(\\w+)=\"([^\"]*)\"");

	public static HttpServer start(int port, final File dataDir) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			try {
				answer(exchange, dataDir);
			} finally {
				exchange.close();
			}
		});
		server.start();
		return server;
	}

	private static void answer(HttpExchange exchange, File dataDir) throws IOException {
		String path = exchange.getRequestURI().getPath().substring(1);
		byte[] body;
		if (path.equals("movielist.xml")) {
			body = movieList(new File(dataDir, "movies.xml"), query(exchange.getRequestURI().getRawQuery()));
		} else {
			File file = new File(dataDir, path);
			if (!file.isFile()) {
				exchange.sendResponseHeaders(404, -1);
				return;
			}
			body = Files.readAllBytes(file.toPath());
		}
		exchange.getResponseHeaders().set("Content-Type", path.endsWith(".png") ? "image/png" : "text/xml; charset=utf-8");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static Map<String, String> query(String rawQuery) {
		Map<String, String> params = new HashMap<>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return params;
	}

	/**
	 * With a keyword, the movies whose title holds it, ignoring case; otherwise those whose
	 * category and subcat equal cat and subcat. Then offset rows are skipped and count returned.
	 */
	static byte[] movieList(File catalog, Map<String, String> params) throws IOException {
		String keyword = params.getOrDefault("keyword", "").toLowerCase();
		int offset = Integer.parseInt(params.getOrDefault("offset", "0"));
		int count = Integer.parseInt(params.getOrDefault("count", String.valueOf(Integer.MAX_VALUE)));
		List<String> found = new ArrayList<>();
		for (String line : Files.readAllLines(catalog.toPath(), StandardCharsets.UTF_8)) {
			if (!line.trim().startsWith("<movie ")) {
				continue;
			}
			Map<String, String> movie = new HashMap<>();
			Matcher m = ATTRIBUTE.matcher(line);
			while (m.find()) {
				movie.put(m.group(1), m.group(2));
			}
			boolean match = keyword.isEmpty()
					? movie.get("category").equals(params.get("cat")) && movie.get("subcat").equals(params.getOrDefault("subcat", ""))
					: movie.get("title").toLowerCase().contains(keyword);
			if (match) {
				found.add(line.trim());
			}
		}
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<movielist>\n");
		for (int i = offset; i < found.size() && i - offset < count; i++) {
			xml.append(found.get(i)).append('\n');
		}
		return xml.append("</movielist>\n").toString().getBytes(StandardCharsets.UTF_8);
	}

	public static void main(String[] args) throws IOException {
		start(PORT, new File(args.length > 0 ? args[0] : "stubs/catalog"));
		System.out.println("Catalog stand-in listening on http://localhost:" + PORT + "/");
	}
}
