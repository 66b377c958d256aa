/*
 * Stand-in for the app's remote server, which can't be had here: the API at
 * http://www.app-server.example/api/kwb_api/*.php and the image hosts the app names
 * (www.app-host.example, www.tutorapp.example, Const.IMG_BASE_URL and the others).
 * A small HTTP server on the JDK's com.sun.net.httpserver, bound to 127.0.0.1 on an ephemeral
 * port. The app's JVM reaches it as its HTTP proxy (useAsProxy), so requests arrive in proxy form
 * ("GET http://host/path?query HTTP/1.1") and only the path and query are read, whatever the host.
 * The answers come from Api, over the seed data in data.json (same package, on the classpath).
 * The JDK server refuses a request line with raw non-ASCII bytes: clients percent-encode them as
 * UTF-8 (the HttpUtils stand-in does).
 */
package com.quanebex.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public class StubServer {

	static final String API_PREFIX = "/api/kwb_api/";
	static final String DOWNLOAD_PATH = "/download/quanebex.apk";

	private static volatile String versionNum = "1.0";
	private static volatile int versionLimit = 1;

	private final HttpServer server;
	private final Api api;
	private final Map<String, Map<String, String>> lastRequests = new ConcurrentHashMap<String, Map<String, String>>();
	private final Map<String, String> nextAnswers = new ConcurrentHashMap<String, String>();

	/**
	 * Test hook: the version check_appver.php offers. A version newer than the app's "appver"
	 * answers status 1 with v_limit (1 optional, 2 forced), v_num and v_url; otherwise status 0.
	 * The default, "1.0", is not newer than the app's versionName.
	 */
	public static void setAppVersion(String num, int limit) {
		versionNum = num;
		versionLimit = limit;
	}

	static String versionNum() {
		return versionNum;
	}

	static int versionLimit() {
		return versionLimit;
	}

	private StubServer(Api api) throws IOException {
		this.api = api;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		ExecutorService executor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stub-server");
			t.setDaemon(true);
			return t;
		});
		server.setExecutor(executor);
		server.createContext("/", this::handle);
	}

	/** Loads the seed data and starts the server on 127.0.0.1 with an ephemeral port. */
	public static StubServer start() {
		try {
			StubServer s = new StubServer(new Api(loadData()));
			s.server.start();
			return s;
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public int port() {
		return server.getAddress().getPort();
	}

	/** The server's data and what the app wrote, for tests that check it. */
	public Api api() {
		return api;
	}

	/** Test hook: the SMS code last sent to this mobile (send_code.php), or null. */
	public String lastCode(String mobile) {
		return api.codeFor(mobile);
	}

	/**
	 * Test hook: the parameters, in the order sent, of the last request to api/kwb_api/<name>.php,
	 * or null.
	 */
	public Map<String, String> lastRequest(String name) {
		return lastRequests.get(name);
	}

	/**
	 * Test hook: the next request to api/kwb_api/<name>.php is answered with this JSON instead, or
	 * with HTTP 500 when it is "".
	 */
	public void answerNext(String name, String json) {
		nextAnswers.put(name, json);
	}

	/** Points this JVM's HTTP traffic at the server; local addresses still go direct. */
	public void useAsProxy() {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port()));
		System.setProperty("http.nonProxyHosts", "localhost|127.*|[::1]");
	}

	private static String loadData() throws IOException {
		try (InputStream in = StubServer.class.getResourceAsStream("data.json")) {
			if (in == null) {
				throw new IOException("data.json not on the classpath");
			}
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	// ------------------------------------------------------------------ requests

	/** One request: path, parameters from the query and the body, and uploaded files. */
	static class Req {
		String host;
		String path;
		final Map<String, String> params = new LinkedHashMap<String, String>();
		final Map<String, byte[]> files = new HashMap<String, byte[]>();

		String get(String name) {
			String v = params.get(name);
			return v == null ? "" : v;
		}

		int getInt(String name, int def) {
			try {
				return Integer.parseInt(get(name).trim());
			} catch (NumberFormatException e) {
				return def;
			}
		}
	}

	static class Reply {
		int code = 200;
		String type;
		byte[] body;

		Reply(int code, String type, byte[] body) {
			this.code = code;
			this.type = type;
			this.body = body;
		}

		static Reply text(int code, String type, String body) {
			return new Reply(code, type, body.getBytes(StandardCharsets.UTF_8));
		}
	}

	private void handle(HttpExchange ex) throws IOException {
		Reply reply;
		try {
			Req req = parse(ex);
			reply = route(req);
		} catch (Exception e) {
			e.printStackTrace();
			reply = Reply.text(500, "text/plain; charset=utf-8", String.valueOf(e));
		}
		ex.getResponseHeaders().set("Content-Type", reply.type);
		ex.sendResponseHeaders(reply.code, reply.body.length == 0 ? -1 : reply.body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(reply.body);
		}
	}

	private Reply route(Req req) {
		String path = req.path;
		if (path.startsWith(API_PREFIX) && path.endsWith(".php")) {
			String name = path.substring(API_PREFIX.length(), path.length() - 4);
			lastRequests.put(name, new LinkedHashMap<String, String>(req.params));
			String next = nextAnswers.remove(name);
			if (next != null) {
				return next.isEmpty() ? Reply.text(500, "text/plain; charset=utf-8", "test failure")
						: Reply.text(200, "application/json; charset=utf-8", next);
			}
			String html = name.equals("system_msg_info") ? api.messagePage(req) : null;
			if (html != null) {
				return Reply.text(200, "text/html; charset=utf-8", html);
			}
			String json = api.answer(name, req);
			if (json == null) {
				return Reply.text(404, "text/plain; charset=utf-8", "no such path: " + path);
			}
			return Reply.text(200, "application/json; charset=utf-8", json);
		}
		if (path.equals(DOWNLOAD_PATH)) {
			return new Reply(200, "application/vnd.android.package-archive", download());
		}
		byte[] upload = api.upload(path.startsWith("/") ? path.substring(1) : path);
		if (upload != null) {
			return new Reply(200, "image/jpeg", upload);
		}
		String lower = path.toLowerCase();
		if (lower.endsWith(".html")) {
			return Reply.text(200, "text/html; charset=utf-8", "<html><body><p>" + path + "</p></body></html>");
		}
		boolean imageHost = req.host != null && !req.host.isEmpty() && !req.host.equals("www.app-server.example")
				&& !req.host.startsWith("127.") && !req.host.equals("localhost");
		if (lower.endsWith(".png") || lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".gif")
				|| path.startsWith("/uploads/") || (imageHost && !path.startsWith("/api/"))) {
			return new Reply(200, "image/png", placeholderPng(path));
		}
		return Reply.text(404, "text/plain; charset=utf-8", "not found: " + path);
	}

	private static Req parse(HttpExchange ex) throws IOException {
		Req req = new Req();
		URI uri = ex.getRequestURI();
		req.host = uri.getHost();
		if (req.host == null) {
			String h = ex.getRequestHeaders().getFirst("Host");
			req.host = h == null ? "" : h.replaceAll(":\\d+$", "");
		}
		req.path = decode(uri.getRawPath() == null ? "/" : uri.getRawPath(), false);
		if (uri.getRawQuery() != null) {
			parseForm(uri.getRawQuery(), req.params);
		}
		byte[] body;
		try (InputStream in = ex.getRequestBody()) {
			body = in.readAllBytes();
		}
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (body.length > 0 && type != null) {
			if (type.toLowerCase().startsWith("multipart/form-data")) {
				parseMultipart(body, type, req);
			} else {
				parseForm(new String(body, StandardCharsets.ISO_8859_1), req.params);
			}
		}
		return req;
	}

	/** name=value pairs; the first value of a name is kept. */
	private static void parseForm(String raw, Map<String, String> into) {
		for (String pair : raw.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String k = decode(eq < 0 ? pair : pair.substring(0, eq), true);
			String v = eq < 0 ? "" : decode(pair.substring(eq + 1), true);
			into.putIfAbsent(k, v);
		}
	}

	/**
	 * Percent-decodes as UTF-8. Characters up to 0xFF are taken as raw bytes (a body is read as
	 * ISO-8859-1), so an unencoded UTF-8 value in a form body comes out right as well.
	 */
	static String decode(String s, boolean plusIsSpace) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '%' && i + 2 < s.length() && isHex(s.charAt(i + 1)) && isHex(s.charAt(i + 2))) {
				out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
				i += 2;
			} else if (c == '+' && plusIsSpace) {
				out.write(' ');
			} else if (c < 0x100) {
				out.write(c);
			} else {
				byte[] b = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
				out.write(b, 0, b.length);
			}
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	private static boolean isHex(char c) {
		return Character.digit(c, 16) >= 0;
	}

	private static void parseMultipart(byte[] body, String type, Req req) {
		int bi = type.indexOf("boundary=");
		if (bi < 0) {
			return;
		}
		String boundary = type.substring(bi + 9).split(";")[0].trim().replace("\"", "");
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
				break;
			}
			start += 2; // CRLF after the boundary
			int next = indexOf(body, delim, start);
			if (next < 0) {
				break;
			}
			int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			if (headEnd < 0 || headEnd > next) {
				break;
			}
			String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
			int dataStart = headEnd + 4;
			int dataEnd = Math.max(dataStart, next - 2); // CRLF before the next boundary
			String name = attr(head, "name");
			String filename = attr(head, "filename");
			if (name != null) {
				if (filename != null) {
					byte[] data = new byte[dataEnd - dataStart];
					System.arraycopy(body, dataStart, data, 0, data.length);
					req.files.put(name, data);
				} else {
					req.params.putIfAbsent(name, new String(body, dataStart, dataEnd - dataStart, StandardCharsets.UTF_8));
				}
			}
			pos = next;
		}
	}

	private static String attr(String head, String key) {
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(head);
		return m.find() ? m.group(1) : null;
	}

	private static int indexOf(byte[] hay, byte[] needle, int from) {
		outer:
		for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
			for (int j = 0; j < needle.length; j++) {
				if (hay[i + j] != needle[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	// ------------------------------------------------------------------ files

	/** The v_url download: a small stand-in package (4 KiB). */
	private static byte[] download() {
		byte[] b = new byte[4096];
		b[0] = 'P';
		b[1] = 'K';
		b[2] = 3;
		b[3] = 4;
		for (int i = 4; i < b.length; i++) {
			b[i] = (byte) (i * 31);
		}
		return b;
	}

	private static final int[] COLOURS = {0xEA4C89, 0x4C9AEA, 0x5CC08A, 0xF2A93B, 0x9B6BDF, 0x8C8C8C};

	/**
	 * A solid-colour 96x96 PNG; the colour is picked from the path, so pictures differ. Banner ads
	 * (uploads/ad/) are 160x80, the size of the app's own banner placeholder main_banner, which
	 * the banner scales to the screen width.
	 */
	static byte[] placeholderPng(String path) {
		int rgb = COLOURS[Math.floorMod(path.hashCode(), COLOURS.length)];
		int w = path.startsWith("/uploads/ad/") ? 160 : 96, h = path.startsWith("/uploads/ad/") ? 80 : 96;
		byte[] raw = new byte[h * (1 + w * 3)];
		for (int y = 0, i = 0; y < h; y++) {
			raw[i++] = 0; // filter: none
			for (int x = 0; x < w; x++) {
				raw[i++] = (byte) (rgb >> 16);
				raw[i++] = (byte) (rgb >> 8);
				raw[i++] = (byte) rgb;
			}
		}
		Deflater d = new Deflater();
		d.setInput(raw);
		d.finish();
		ByteArrayOutputStream z = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		while (!d.finished()) {
			z.write(buf, 0, d.deflate(buf));
		}
		d.end();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'}, 0, 8);
		byte[] ihdr = {0, 0, 0, (byte) w, 0, 0, 0, (byte) h, 8, 2, 0, 0, 0};
		chunk(png, "IHDR", ihdr);
		chunk(png, "IDAT", z.toByteArray());
		chunk(png, "IEND", new byte[0]);
		return png.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		writeInt(out, data.length);
		out.write(t, 0, 4);
		out.write(data, 0, data.length);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		writeInt(out, (int) crc.getValue());
	}

	private static void writeInt(ByteArrayOutputStream out, int v) {
		out.write(v >>> 24);
		out.write(v >>> 16);
		out.write(v >>> 8);
		out.write(v);
	}
}
