/*
 * A stand-in for the vendor's web services, for local runs and tests. It is not the vendor's
 * server: it grants nothing and only answers from what it is sent and from a local folder.
 *
 * Start (JDK only, no build):  java stubs/VendorStandIn.java PORT RECORDFILE FOLDER
 * and start the program with   -Dlqd.opt.vendorurl=http://127.0.0.1:PORT
 *
 * It binds 127.0.0.1 only and answers:
 * - POST .../errorreport.php, contactus.php, feedback.php, submitcam.php: the form is decoded as
 *   ISO-8859-1 (the charset the client sends) and recorded with its fields; the reply (200)
 *   names each field received with its length.
 * - any request to .../license.php or .../trial.php: always 403 with an empty body, so no
 *   licence or trial is ever granted.
 * - GET of any other path: the file under FOLDER at that path (a folder path gives its
 *   "index.xml", e.g. FOLDER/downloads/27349/index.xml for the preset library, FOLDER/version.txt
 *   for a version text).
 * - anything else: 404 with a small HTML page.
 *
 * Each request is recorded as one tab-separated line: method, path, status, then name=value
 * for each form field, with backslash, tab, CR and LF in values written as \\, \t, \r and \n.
 */

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Map;
import java.util.TreeMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class VendorStandIn {

	private static final String[] FORMS = { "/errorreport.php", "/contactus.php", "/feedback.php", "/submitcam.php" };
	private static final String[] REFUSED = { "/license.php", "/trial.php" };

	private static Path record;
	private static Path folder;

	public static void main(String[] args) throws IOException {
		if (args.length != 3) {
			System.err.println("usage: java stubs/VendorStandIn.java PORT RECORDFILE FOLDER");
			System.exit(2);
		}
		record = Paths.get(args[1]).toAbsolutePath();
		folder = Paths.get(args[2]).toRealPath();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
		server.createContext("/", ex -> {
			try {
				handle(ex);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				ex.close();
			}
		});
		server.start();
		System.out.println("VendorStandIn on http://127.0.0.1:" + args[0] + " serving " + folder + ", recording to " + record);
	}

	private static void handle(HttpExchange ex) throws IOException {
		String method = ex.getRequestMethod();
		String path = ex.getRequestURI().getPath();
		if (endsWithAny(path, REFUSED)) {
			ex.getRequestBody().readAllBytes();
			record(method, path, 403, null);
			ex.sendResponseHeaders(403, -1);
		} else if (method.equals("POST") && endsWithAny(path, FORMS)) {
			Map<String, String> form = decodeForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1));
			record(method, path, 200, form);
			StringBuilder sb = new StringBuilder("received");
			form.forEach((k, v) -> sb.append(' ').append(k).append('=').append(v.length()));
			answer(ex, 200, "text/plain", sb.toString());
		} else {
			Path file = folder.resolve(path.substring(1)).normalize();
			if (Files.isDirectory(file)) file = file.resolve("index.xml");
			if (method.equals("GET") && file.startsWith(folder) && Files.isRegularFile(file)) {
				byte[] body = Files.readAllBytes(file);
				record(method, path, 200, null);
				ex.sendResponseHeaders(200, body.length);
				try (OutputStream os = ex.getResponseBody()) {
					os.write(body);
				}
			} else {
				record(method, path, 404, null);
				answer(ex, 404, "text/html", "<html><body>not found</body></html>");
			}
		}
	}

	private static boolean endsWithAny(String path, String[] ends) {
		for (String e : ends) {
			if (path.endsWith(e)) return true;
		}
		return false;
	}

	/** Decodes an application/x-www-form-urlencoded body; the names are kept sorted. */
	private static Map<String, String> decodeForm(String body) {
		Map<String, String> form = new TreeMap<>();
		for (String pair : body.split("&")) {
			if (pair.isEmpty()) continue;
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			form.put(URLDecoder.decode(k, StandardCharsets.ISO_8859_1), URLDecoder.decode(v, StandardCharsets.ISO_8859_1));
		}
		return form;
	}

	private static synchronized void record(String method, String path, int status, Map<String, String> form) throws IOException {
		StringBuilder sb = new StringBuilder(method).append('\t').append(path).append('\t').append(status);
		if (form != null) form.forEach((k, v) -> sb.append('\t').append(k).append('=').append(escape(v)));
		sb.append('\n');
		Files.writeString(record, sb, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
	}

	private static String escape(String s) {
		return s.replace("\\", "\\\\").replace("\t", "\\t").replace("\r", "\\r").replace("\n", "\\n");
	}

	private static void answer(HttpExchange ex, int status, String type, String text) throws IOException {
		byte[] body = text.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}
}
