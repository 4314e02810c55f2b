/*
 * Stub server standing in for the servers the app talks to, which can't be had here: the app's
 * API (/api/?method=...), the exchange server (/api/exchange/<method>/), the widget report server
 * (/api/widgetReport/) and the images their data points at (/images/<name>). Answers are computed
 * from the data files in stubs/data; stubs/hosts points the servers' host names at 127.0.0.1.
 * The same answers come over TLS on port 443, with the self-signed key in stubs/tls/server.p12;
 * stubs/tls/trust.p12 holds its certificate, for the runs' trust store.
 *
 * Alone: java stubs/server/stub/StubServer.java [data folder, default stubs/data]
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {

	static final int PORT = 80;
	static final int TLS_PORT = 443;
	static final char[] KEY_PASSWORD = "stubpass".toCharArray();
	static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm");

	private static HttpServer server;
	private static HttpsServer tls_server;
	private static Path data_dir;

	private static List<String[]> categories, authors, manual, apps;
	// Newest first; a post is {id, category, author, date, content}.
	private static List<Object[]> posts;
	private static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

	public static void main(String[] args) throws IOException {
		start(Paths.get(args.length > 0 ? args[0] : "stubs/data"));
		System.out.println("stub server on ports " + PORT + " and " + TLS_PORT + " (TLS), data from " + data_dir);
	}

	/** Loads the data files anew and starts listening on 127.0.0.1. */
	public static synchronized void start(Path data) throws IOException {
		data_dir = data;
		categories = read("categories.tsv");
		authors = read("authors.tsv");
		manual = read("manual.tsv");
		apps = read("apps.tsv");
		posts = new ArrayList<Object[]>();
		for (String[] p : read("posts.tsv")) {
			String[] day_time = p[3].split(" ");
			LocalDateTime date = LocalDate.now().minusDays(Integer.parseInt(day_time[0])).atTime(java.time.LocalTime.parse(day_time[1]));
			posts.add(0, new Object[] {Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2]), date, p[4]});
		}
		requests.clear();

		server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
		server.createContext("/", StubServer::handle);
		server.start();

		tls_server = HttpsServer.create(new InetSocketAddress("127.0.0.1", TLS_PORT), 0);
		tls_server.setHttpsConfigurator(new HttpsConfigurator(tls()));
		tls_server.createContext("/", StubServer::handle);
		tls_server.start();
	}

	// The server's key from stubs/tls/server.p12, beside the data folder.
	private static SSLContext tls() throws IOException {
		try (InputStream in = Files.newInputStream(data_dir.resolveSibling("tls").resolve("server.p12"))) {
			KeyStore keys = KeyStore.getInstance("PKCS12");
			keys.load(in, KEY_PASSWORD);
			KeyManagerFactory key_managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			key_managers.init(keys, KEY_PASSWORD);
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(key_managers.getKeyManagers(), null, null);
			return context;
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			tls_server.stop(0);
			server = null;
		}
	}

	/** A new status, dated now; it becomes the newest post. Returns its id. */
	public static synchronized int publish(int category, int author, String content) {
		int id = (Integer) posts.get(0)[0] + 1;
		posts.add(0, new Object[] {id, category, author, LocalDateTime.now(), content});
		return id;
	}

	/** The request lines (path and decoded query) served so far, oldest first. */
	public static List<String> requests() {
		return new ArrayList<String>(requests);
	}

	private static List<String[]> read(String name) throws IOException {
		List<String[]> rows = new ArrayList<String[]>();
		for (String line : Files.readAllLines(data_dir.resolve(name), StandardCharsets.UTF_8)) {
			if (!line.isEmpty() && !line.startsWith("#")) {
				rows.add(line.split("\t", -1));
			}
		}
		return rows;
	}

	private static void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
		requests.add(path + " " + query);

		int status = 200;
		byte[] body;
		String type = "application/json; charset=utf-8";
		try {
			if (path.startsWith("/images/") && Files.exists(data_dir.resolveSibling("images").resolve(path.substring(8)))) {
				body = Files.readAllBytes(data_dir.resolveSibling("images").resolve(path.substring(8)));
				type = "image/png";
			} else {
				String answer = null;
				if (path.startsWith("/api/exchange/")) {
					answer = exchange(path.substring(14).replace("/", ""), query);
				} else if (path.equals("/api/widgetReport/")) {
					System.out.println("widget report: " + query);
					answer = "";
				} else if (path.equals("/api/")) {
					answer = api(query.get("method"), query);
				}
				if (answer == null) {
					status = 404;
					answer = "";
				}
				body = answer.getBytes(StandardCharsets.UTF_8);
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			status = 500;
			body = new byte[0];
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static Map<String, String> parseQuery(String raw) {
		Map<String, String> query = new LinkedHashMap<String, String>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				String[] kv = pair.split("=", 2);
				query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
		}
		return query;
	}

	private static synchronized String api(String method, Map<String, String> query) {
		if (method == null) {
			return null;
		}
		switch (method) {
			case "getCategories": {
				List<String> items = new ArrayList<String>();
				for (String[] c : categories) {
					int id = Integer.parseInt(c[0]);
					long number = posts.stream().filter(p -> (Integer) p[1] == id).count();
					items.add(object("id", id, "name", c[1], "title", c[2], "alt_name", c[3], "icon", c[4], "number", number, "position", Integer.parseInt(c[5])));
				}
				return array(items);
			}
			case "getCounters": {
				long today = posts.stream().filter(p -> ((LocalDateTime) p[3]).toLocalDate().equals(LocalDate.now())).count();
				return object("total", posts.size(), "today", today);
			}
			case "getPostsByCategory": {
				int category = Integer.parseInt(query.getOrDefault("data[category]", "0"));
				return page(p -> category == 0 || (Integer) p[1] == category, query);
			}
			case "getPostsCountByQuery": {
				String text = query.getOrDefault("data[query]", "");
				return object("count", posts.stream().filter(p -> holds(p, text)).count());
			}
			case "getPostsByQuery": {
				String text = query.getOrDefault("data[query]", "");
				return page(p -> holds(p, text), query);
			}
			case "getPostsByIds": {
				List<String> items = new ArrayList<String>();
				for (String id : query.getOrDefault("data[ids]", "").split(",")) {
					for (Object[] p : posts) {
						if (String.valueOf(p[0]).equals(id.trim())) {
							items.add(post(p));
						}
					}
				}
				return array(items);
			}
			case "getCategoriesKeywords": {
				List<String> fields = new ArrayList<String>();
				for (String[] c : categories) {
					List<String> words = new ArrayList<String>();
					for (String word : c[6].split(",")) {
						words.add(quote(word));
					}
					fields.add(quote(c[0]) + ":" + array(words));
				}
				return "{" + String.join(",", fields) + "}";
			}
			case "getManualItems": {
				List<String> items = new ArrayList<String>();
				for (String[] m : manual) {
					if (m[0].equals(query.get("data[version]"))) {
						items.add(object("question", m[1], "answer", m[2]));
					}
				}
				return array(items);
			}
			case "getProfile": {
				String[] a = author(Integer.parseInt(query.getOrDefault("data[id]", "0")));
				if (a == null) {
					return "";
				}
				long days = ChronoUnit.DAYS.between(LocalDate.parse(a[3]), LocalDate.now());
				long posts_count = posts.stream().filter(p -> String.valueOf(p[2]).equals(a[0])).count();
				return object("id", Integer.parseInt(a[0]), "login", a[1], "photo", a[2],
						"time_after_registration", "на сайте " + (days / 365) + " г. " + (days % 365 / 30) + " мес.",
						"posts_count", posts_count, "name", a[4], "location", a[5], "location_icon", a[6], "birth_year", a[7],
						"sex", a[8].isEmpty() ? "0" : a[8], "is_online", a[9], "vk_link", a[10], "odnoklassniki_link", a[11],
						"facebook_link", a[12], "about", a[13]);
			}
			case "getWidgetPosts": {
				List<String> items = new ArrayList<String>();
				for (int i = 0; i < Math.min(10, posts.size()); i++) {
					items.add(quote((String) posts.get(i)[4]));
				}
				return array(items);
			}
			default:
				return null;
		}
	}

	private static synchronized String exchange(String method, Map<String, String> query) {
		switch (method) {
			case "getAllPackages": {
				List<String> items = new ArrayList<String>();
				for (String[] app : apps) {
					items.add(quote(app[1]));
				}
				return array(items);
			}
			case "getCurrentPackage": {
				List<String> skipped = new ArrayList<String>();
				skipped.addAll(Arrays.asList(query.getOrDefault("arleady_installed", "").split(",")));
				skipped.addAll(Arrays.asList(query.getOrDefault("disabled_packages", "").split(",")));
				int last = Integer.parseInt(query.getOrDefault("last_position", "0"));
				// The next app after the last one shown, round the list, skipping installed and disabled ones
				for (int i = 1; i <= apps.size(); i++) {
					String[] app = apps.get((last + i - 1) % apps.size());
					if (!skipped.contains(app[1])) {
						return object("package_name", app[1], "app_icon", app[2], "dialog_title", app[3], "dialog_text", app[4],
								"dialog_text_size", app[5], "app_rating", app[6], "position", app[0]);
					}
				}
				return "";
			}
			case "createReport":
				System.out.println("exchange report: " + query);
				return "";
			default:
				return null;
		}
	}

	// Posts newest first that pass the filter: older than after_id, or newer than before_id, at most limit.
	private static String page(Predicate<Object[]> filter, Map<String, String> query) {
		int after_id = Integer.parseInt(query.getOrDefault("data[after_id]", "0"));
		int before_id = Integer.parseInt(query.getOrDefault("data[before_id]", "0"));
		int limit = Integer.parseInt(query.getOrDefault("data[limit]", "25"));
		List<String> items = new ArrayList<String>();
		for (Object[] p : posts) {
			int id = (Integer) p[0];
			if (filter.test(p) && (after_id == 0 || id < after_id) && (before_id == 0 || id > before_id) && items.size() < limit) {
				items.add(post(p));
			}
		}
		return array(items);
	}

	private static boolean holds(Object[] post, String text) {
		return ((String) post[4]).toLowerCase(Locale.ROOT).contains(text.toLowerCase(Locale.ROOT));
	}

	private static String[] author(int id) {
		for (String[] a : authors) {
			if (Integer.parseInt(a[0]) == id) {
				return a;
			}
		}
		return null;
	}

	private static String post(Object[] p) {
		String[] a = author((Integer) p[2]);
		return object("id", p[0], "content", p[4], "date", ((LocalDateTime) p[3]).format(DATE_FORMAT), "category", p[1],
				"author", new Raw(object("id", Integer.parseInt(a[0]), "login", a[1], "photo", a[2])));
	}

	private static class Raw {
		final String json;

		Raw(String json) {
			this.json = json;
		}
	}

	private static String object(Object... pairs) {
		Map<String, String> fields = new LinkedHashMap<String, String>();
		for (int i = 0; i < pairs.length; i += 2) {
			Object value = pairs[i + 1];
			fields.put(quote((String) pairs[i]), value instanceof Raw ? ((Raw) value).json : value instanceof String ? quote((String) value) : String.valueOf(value));
		}
		List<String> items = new ArrayList<String>();
		fields.forEach((k, v) -> items.add(k + ":" + v));
		return "{" + String.join(",", items) + "}";
	}

	private static String array(List<String> items) {
		return "[" + String.join(",", items) + "]";
	}

	private static String quote(String s) {
		StringBuilder b = new StringBuilder("\"");
		for (char ch : s.toCharArray()) {
			if (ch == '"' || ch == '\\') {
				b.append('\\').append(ch);
			} else if (ch < 0x20) {
				b.append(String.format("\\u%04x", (int) ch));
			} else {
				b.append(ch);
			}
		}
		return b.append('"').toString();
	}
}
