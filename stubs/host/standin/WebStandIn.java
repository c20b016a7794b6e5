// Stand-in for the servers the app talks to, which can't be had here: the link server
// (AppUtils.getPrimaryLinkServerUrl / getFallbackLinkServerUrl), the ad server (AdConfigClient)
// and the web hosts whose pages and files the app fetches. It listens on 127.0.0.1 and the app
// reaches it as its HTTP proxy (http.proxyHost / http.proxyPort), so each request arrives with
// the absolute URL the app asked for and no URL in the app changes.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebStandIn {
	/** Folder of the web hosts' files: <siteFolder>/<host>/<path>. */
	public volatile File siteFolder;
	/** Link-server hosts that answer 503. */
	public final Set<String> busyHosts = Collections.synchronizedSet(new HashSet<String>());
	/** The ad server's answer to AppGetAdsType1, and its headers (rates, counts, QueueShow...). */
	public volatile String adsType = "0";
	public final Map<String, String> adHeaders = Collections.synchronizedMap(new LinkedHashMap<String, String>());
	public volatile String version = "1";
	/** Pages that answer 301 to another URL: "http://host/path" -> location. */
	public final Map<String, String> redirects = Collections.synchronizedMap(new LinkedHashMap<String, String>());
	/** Every request seen, as "METHOD http://host/path". */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

	private final HttpServer server;

	public WebStandIn(int port, File siteFolder) throws IOException {
		this.siteFolder = siteFolder;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** Starts on the port the JVM's http.proxyPort names. */
	public static WebStandIn startOnProxyPort(File siteFolder) throws IOException {
		return new WebStandIn(Integer.parseInt(System.getProperty("http.proxyPort", "18480")), siteFolder);
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			URI uri = exchange.getRequestURI();
			String host = uri.getHost() != null ? uri.getHost() : exchange.getRequestHeaders().getFirst("Host");
			String path = uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
			String method = exchange.getRequestMethod();
			requests.add(method + " http://" + host + path);
			byte[] body = readAll(exchange.getRequestBody());
			if ("POST".equals(method) && path.endsWith("/getvideolink")) {
				if (busyHosts.contains(host)) {
					send(exchange, 503, "text/plain", "busy".getBytes(StandardCharsets.UTF_8));
				} else {
					send(exchange, 200, "application/json", videoLinks(new String(body, StandardCharsets.UTF_8)));
				}
			} else if ("POST".equals(method) && path.endsWith("/AppGetAdsType1")) {
				synchronized (adHeaders) {
					for (Map.Entry<String, String> header : adHeaders.entrySet()) {
						exchange.getResponseHeaders().set(header.getKey(), header.getValue());
					}
				}
				send(exchange, 200, "text/plain", adsType.getBytes(StandardCharsets.UTF_8));
			} else if ("POST".equals(method) && path.endsWith("/AppGetVersion")) {
				send(exchange, 200, "text/plain", version.getBytes(StandardCharsets.UTF_8));
			} else if (redirects.containsKey("http://" + host + path)) {
				exchange.getResponseHeaders().set("Location", redirects.get("http://" + host + path));
				send(exchange, 301, "text/html", "<html>Moved</html>".getBytes(StandardCharsets.UTF_8));
			} else {
				File file = siteFile(host, path);
				if (file == null) {
					send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
				} else {
					String type = Files.probeContentType(file.toPath());
					send(exchange, 200, type == null ? "application/octet-stream" : type, Files.readAllBytes(file.toPath()));
				}
			}
		} catch (Exception e) {
			send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private File siteFile(String host, String path) {
		File folder = siteFolder;
		if (folder == null || host == null) {
			return null;
		}
		File file = new File(new File(folder, host), path.endsWith("/") ? path + "index.html" : path);
		return file.isFile() ? file : null;
	}

	/** The link server: finds the thumbnail and the video sources that the page names. */
	private byte[] videoLinks(String request) throws IOException, JSONException {
		JSONObject json = new JSONObject(request);
		String page;
		if (json.has("Body")) {
			page = new String(Base64.getDecoder().decode(json.getString("Body")), StandardCharsets.UTF_8);
		} else {
			URI pageUri = URI.create(json.getString("Url"));
			File file = siteFile(pageUri.getHost(), pageUri.getRawPath() == null || pageUri.getRawPath().isEmpty() ? "/" : pageUri.getRawPath());
			page = file == null ? "" : new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		}
		JSONArray links = new JSONArray();
		String image = metaContent(page, "og:image");
		if (image != null) {
			links.put(new JSONObject().put("text", "Thumbnail").put("link", image));
		}
		String video = metaContent(page, "og:video");
		if (video != null) {
			links.put(videoItem(video, null));
		}
		Matcher tag = Pattern.compile("<(video|source)\\b[^>]*>", Pattern.CASE_INSENSITIVE).matcher(page);
		while (tag.find()) {
			String src = attribute(tag.group(), "src");
			if (src != null) {
				links.put(videoItem(src, attribute(tag.group(), "label")));
			}
		}
		return links.toString().getBytes(StandardCharsets.UTF_8);
	}

	private static JSONObject videoItem(String link, String label) throws JSONException {
		String name = link.replaceAll("[?#].*$", "");
		int dot = name.lastIndexOf('.');
		String text = dot > name.lastIndexOf('/') ? name.substring(dot + 1).toUpperCase() : "VIDEO";
		if (label != null) {
			text += " " + label;
		}
		return new JSONObject().put("text", text).put("link", link);
	}

	private static String metaContent(String page, String property) {
		Matcher meta = Pattern.compile("<meta\\b[^>]*>", Pattern.CASE_INSENSITIVE).matcher(page);
		while (meta.find()) {
			if (property.equals(attribute(meta.group(), "property"))) {
				return attribute(meta.group(), "content");
			}
		}
		return null;
	}

	private static String attribute(String tag, String name) {
		Matcher value = Pattern.compile("\\s" + name + "\\s*=\\s*[\"']([^\"']*)[\"']", Pattern.CASE_INSENSITIVE).matcher(tag);
		return value.find() ? value.group(1) : null;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) != -1; ) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** Runs the stand-in alone: WebStandIn [siteFolder] [port]. */
	public static void main(String[] args) throws IOException {
		File folder = args.length > 0 ? new File(args[0]) : null;
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 18480;
		new WebStandIn(port, folder);
		System.out.println("web stand-in on 127.0.0.1:" + port + ", sites in " + folder);
	}
}
