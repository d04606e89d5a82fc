// Stand-in for the app's web servers (program and music catalogues, files). No such servers exist here, so this is
// one small HTTP server on 127.0.0.1 that answers the app's three requests, whatever the Host header (runs reach it
// as the JVM's HTTP proxy, so the request line may carry the absolute URL):
//   GET /api/getprograms.ashx         -> {"payload":<programs.json>}
//   GET /api/getmusics.ashx           -> {"payload":<musics.json>}
//   GET /showuploadphoto.ashx?Guid=g  -> the bytes of the catalogue file named g.<ext>
// Anything else gets 404. The lists and files are plain files in the catalogue folder (stubs/host/catalogue).
package standin;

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

public class WebServer {
	private final File catalogueDir;
	private HttpServer server;

	public WebServer(File catalogueDir) {
		this.catalogueDir = catalogueDir;
	}

	/** Starts listening on a free loopback port and returns it. */
	public int start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.start();
		return server.getAddress().getPort();
	}

	public void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			byte[] body = null;
			String contentType = "application/octet-stream";
			if ("GET".equals(exchange.getRequestMethod())) {
				String path = exchange.getRequestURI().getPath();
				if ("/api/getprograms.ashx".equals(path)) {
					body = payload("programs.json");
				} else if ("/api/getmusics.ashx".equals(path)) {
					body = payload("musics.json");
				} else if ("/showuploadphoto.ashx".equals(path)) {
					File file = fileOf(queryValue(exchange.getRequestURI().getRawQuery(), "Guid"));
					if (file != null) {
						body = Files.readAllBytes(file.toPath());
					}
				}
				if (body != null && path.startsWith("/api/")) {
					contentType = "application/json; charset=utf-8";
				}
			}
			if (body == null) {
				exchange.sendResponseHeaders(404, -1);
				return;
			}
			exchange.getResponseHeaders().set("Content-Type", contentType);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		} finally {
			exchange.close();
		}
	}

	private byte[] payload(String listFile) throws IOException {
		String list = new String(Files.readAllBytes(new File(catalogueDir, listFile).toPath()), StandardCharsets.UTF_8);
		return ("{\"payload\":" + list.trim() + "}").getBytes(StandardCharsets.UTF_8);
	}

	private static String queryValue(String rawQuery, String name) {
		if (rawQuery == null) {
			return null;
		}
		for (String pair : rawQuery.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0 && name.equals(pair.substring(0, eq))) {
				return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
			}
		}
		return null;
	}

	/** The catalogue file named guid.<ext> (not a list file), or null. */
	private File fileOf(String guid) {
		File[] files = catalogueDir.listFiles();
		if (guid == null || guid.isEmpty() || files == null) {
			return null;
		}
		for (File file : files) {
			String name = file.getName();
			if (file.isFile() && name.startsWith(guid + ".") && !name.endsWith(".json")) {
				return file;
			}
		}
		return null;
	}
}
