/*
 * Stand-in server for every *.example host the app calls (the real ones can't be reached here):
 * feeds, article pages and images, the calendar and its version, results, standings, the
 * privacy page and the app's push backend. Every answer is computed from the request and the
 * data in stubs/data (system property stub.data). JDK only: http on 127.0.0.1:80, https on
 * 127.0.0.1:443 with the keystore named by stub.keystore (password stub.keystore.password).
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * Surefire starts it as a JUnit listener, before the tests and outside Robolectric's sandbox (see pom.xml).
 */
public class StubServer extends RunListener {

	@Override
	public void testRunStarted(Description description) {
		start();
	}

	static final int PAGE = 30;
	static final String BASE = "http://newsapp.example";
	static final int[] RACE_POINTS = {25, 18, 15, 12, 10, 8, 6, 4, 2, 1};
	static final int[] SPRINT_POINTS = {8, 7, 6, 5, 4, 3, 2, 1};

	static final class Article {
		int id, site;
		long date;
		List<String> categories, tags;
		String image, title, body;
	}

	static final class Session {
		int id, sid, year;
		long time;
		String event, name, geo, results;
	}

	static final List<Article> articles = new ArrayList<>();
	static final Map<Integer, String> siteColors = new HashMap<>();
	static final List<Session> sessions = new ArrayList<>();
	static final Map<String, String[]> drivers = new LinkedHashMap<>(); // code -> {number, name, team}
	static int calendarVersion;
	static final Map<String, Boolean> tokens = new ConcurrentHashMap<>();
	static final Map<String, List<String>> pushes = new ConcurrentHashMap<>();

	/** Starts both servers once per JVM (the marker is a system property, so it holds across class loaders). */
	public static synchronized void start() {
		if (Boolean.getBoolean("stubserver.started"))
			return;
		try {
			load(Paths.get(System.getProperty("stub.data", "stubs/data")));
			InetAddress local = InetAddress.getByName("127.0.0.1");
			HttpServer http = HttpServer.create(new InetSocketAddress(local, 80), 0);
			HttpsServer https = HttpsServer.create(new InetSocketAddress(local, 443), 0);
			SSLContext ssl = sslContext();
			// the JDK's TLS sets itself up now, before Robolectric puts a provider first that it can't work with
			ssl.createSSLEngine();
			https.setHttpsConfigurator(new HttpsConfigurator(ssl));
			for (HttpServer s : new HttpServer[] {http, https}) {
				s.createContext("/", StubServer::handle);
				s.setExecutor(Executors.newCachedThreadPool(r -> {
					Thread t = new Thread(r, "stub-server");
					t.setDaemon(true);
					return t;
				}));
			}
			// the servers' dispatcher threads take the daemon flag of the thread that starts them
			Thread starter = new Thread(() -> {
				http.start();
				https.start();
			});
			starter.setDaemon(true);
			starter.start();
			starter.join();
		} catch (Exception e) {
			throw new IllegalStateException("stub server did not start", e);
		}
		System.setProperty("stubserver.started", "true");
	}

	/** The test pushes recorded for a token since the last call, as FCM data maps (through the server, so any class loader sees them). */
	public static List<Map<String, String>> takePushes(String token) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(BASE + "/fcm/pushes?token=" + enc(token)).openConnection();
		List<Map<String, String>> list = new ArrayList<>();
		try (InputStream in = c.getInputStream()) {
			for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n"))
				if (!line.isEmpty())
					list.add(query(line));
		}
		return list;
	}

	static SSLContext sslContext() throws Exception {
		char[] pass = System.getProperty("stub.keystore.password", "changeit").toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(System.getProperty("stub.keystore", "target/stub-keystore.p12"))) {
			ks.load(in, pass);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pass);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		return ctx;
	}

	static void load(Path dir) throws IOException {
		for (String line : Files.readAllLines(dir.resolve("articles.txt"), StandardCharsets.UTF_8)) {
			if (line.startsWith("#") || line.isBlank())
				continue;
			String[] f = line.split("\\|", 8);
			if (f[0].equals("site")) {
				siteColors.put(Integer.parseInt(f[1]), f[2]);
				continue;
			}
			Article a = new Article();
			a.id = Integer.parseInt(f[0]);
			a.site = Integer.parseInt(f[1]);
			a.date = Instant.parse(f[2]).getEpochSecond();
			a.categories = List.of(f[3].split(","));
			a.tags = List.of(f[4].split(","));
			a.image = f[5];
			a.title = f[6];
			a.body = f[7];
			articles.add(a);
		}
		articles.sort(Comparator.comparingLong((Article a) -> a.date).thenComparingInt(a -> a.id).reversed());
		Map<Integer, String[]> events = new HashMap<>();
		for (String line : Files.readAllLines(dir.resolve("season.txt"), StandardCharsets.UTF_8)) {
			String[] f = line.split("\\|");
			switch (f[0]) {
				case "version":
					calendarVersion = Integer.parseInt(f[1]);
					break;
				case "driver":
					drivers.put(f[1], new String[] {f[2], f[3], f[4]});
					break;
				case "event":
					events.put(Integer.parseInt(f[1]), f);
					break;
				case "session":
					String[] e = events.get(Integer.parseInt(f[1]));
					Session s = new Session();
					s.id = Integer.parseInt(f[1]);
					s.sid = Integer.parseInt(f[2]);
					s.year = Integer.parseInt(e[2]);
					s.event = e[3];
					s.geo = e.length > 4 ? e[4] : "";
					s.name = f[3];
					s.time = Long.parseLong(f[4]);
					s.results = f.length > 5 ? f[5].trim() : "";
					sessions.add(s);
					break;
				default:
			}
		}
		sessions.sort(Comparator.comparingLong(s -> s.time));
	}

	static void handle(HttpExchange ex) throws IOException {
		try {
			String path = URLDecoder.decode(ex.getRequestURI().getRawPath(), StandardCharsets.UTF_8);
			Map<String, String> q = query(ex.getRequestURI().getRawQuery());
			Matcher m;
			if (path.equals("/freerss/xml"))
				send(ex, 200, "text/xml; charset=utf-8", calendar());
			else if (path.equals("/static/app.json"))
				send(ex, 200, "application/json", "{\"calendar\":" + calendarVersion + "}");
			else if (path.equals("/freerss/results")) {
				String body = results(q);
				send(ex, 200, body.startsWith("SP.") ? "text/javascript" : body.startsWith("[") ? "application/json" : "text/html; charset=utf-8", body);
			} else if (path.equals("/freerss/standings"))
				send(ex, 200, "json".equals(q.get("id")) ? "application/json" : "text/html; charset=utf-8", standings(q));
			else if (path.equals("/freerss/article"))
				send(ex, 200, "text/xml; charset=utf-8", feed(articles.stream().filter(a -> String.valueOf(a.id).equals(q.get("id"))).toList()));
			else if (path.startsWith("/freerss/"))
				send(ex, 200, "text/xml; charset=utf-8", feed(page(select(path.substring(9), q), q.get("start"))));
			else if ((m = Pattern.compile("/news/.*?(\\d+)(\\.html)?").matcher(path)).matches() && article(Integer.parseInt(m.group(1))) != null)
				send(ex, 200, "text/html; charset=utf-8", articlePage(article(Integer.parseInt(m.group(1)))));
			else if (path.equals("/images/default/defaultapp.png"))
				send(ex, 200, "image/png", png("#C62828", 96, 96));
			else if ((m = Pattern.compile("/images/(thumb/)?(\\d+)\\.png").matcher(path)).matches() && article(Integer.parseInt(m.group(2))) != null)
				send(ex, 200, "image/png", png(article(Integer.parseInt(m.group(2))).image, m.group(1) != null ? 160 : 640, m.group(1) != null ? 90 : 360));
			else if (path.equals("/apps/android/org.telvonia.f1readerapp/privacy_policy.php"))
				send(ex, 200, "text/html; charset=utf-8", html("Privacy policy", Files.readString(Paths.get(System.getProperty("stub.data", "stubs/data"), "privacy.html")), "1".equals(q.get("theme"))));
			else if (path.startsWith("/fcm/"))
				push(ex, path.substring(5), q);
			else
				send(ex, 404, "text/plain", "not found");
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e));
		}
	}

	/** Feed names: f1r (all, minus the sites in e=), popular, thisweek, lastweek, lastmonth, else a category or tag. */
	static List<Article> select(String name, Map<String, String> q) {
		long now = articles.isEmpty() ? 0 : articles.get(0).date; // the data set's "now": its newest article
		long day = 86400;
		List<String> excluded = List.of(q.getOrDefault("e", "").split(","));
		return articles.stream().filter(a -> {
			switch (name) {
				case "f1r": return !excluded.contains(String.valueOf(a.site));
				case "popular": return a.date > now - day;
				case "thisweek": return a.date > now - 7 * day;
				case "lastweek": return a.date > now - 14 * day && a.date <= now - 7 * day;
				case "lastmonth": return a.date > now - 30 * day;
				default: return a.categories.stream().anyMatch(name::equalsIgnoreCase) || a.tags.stream().anyMatch(name::equalsIgnoreCase);
			}
		}).toList();
	}

	/** Page n (1-based, from &start=) of 30 items. */
	static List<Article> page(List<Article> list, String start) {
		int from = (start == null || start.isEmpty() ? 0 : Integer.parseInt(start) - 1) * PAGE;
		return from >= list.size() || from < 0 ? List.of() : list.subList(from, Math.min(from + PAGE, list.size()));
	}

	static Article article(int id) {
		return articles.stream().filter(a -> a.id == id).findFirst().orElse(null);
	}

	static String feed(List<Article> list) {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\" xmlns:media=\"http://search.yahoo.com/mrss/\"><channel><title>Formula 1 news</title>\n");
		for (Article a : list) {
			String teaser = a.body.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
			if (teaser.length() > 160)
				teaser = teaser.substring(0, teaser.lastIndexOf(' ', 157)) + "...";
			sb.append("<item><title>").append(esc(a.title)).append("</title><description>").append(esc(teaser))
				.append("</description><link>").append(BASE).append("/news/").append(a.id).append(".html</link><guid>").append(a.id)
				.append("</guid><pubDate>").append(a.date).append("</pubDate><media:thumbnail url=\"").append(BASE)
				.append("/images/thumb/").append(a.id).append(".png\"/><color>").append(siteColors.getOrDefault(a.site, "#555555"))
				.append("</color></item>\n");
		}
		return sb.append("</channel></rss>").toString();
	}

	static String articlePage(Article a) {
		String date = DateTimeFormatter.ofPattern("d MMMM yyyy, H:mm 'UTC'", Locale.US).format(Instant.ofEpochSecond(a.date).atZone(ZoneOffset.UTC));
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(a.title) + "</title></head><body><h1>" + esc(a.title)
			+ "</h1><p><i>" + date + "</i></p><img src=\"" + BASE + "/images/" + a.id + ".png\" alt=\"\">" + a.body + "</body></html>";
	}

	/** The season's sessions as the app's calendar: &lt;cal&gt;, one item per session by time, &lt;/cal&gt;, no newline. */
	static String calendar() {
		StringBuilder sb = new StringBuilder("<cal>");
		for (Session s : sessions)
			sb.append("<item><event>").append(esc(s.event)).append("</event><session>").append(s.name).append("</session><timestamp>")
				.append(s.time).append("</timestamp><url>").append(s.id).append('/').append(s.sid).append('/').append(s.year)
				.append("</url><geo>").append(s.geo).append("</geo></item>");
		return sb.append("</cal>").toString();
	}

	/**
	 * One session's results in one of the four forms ResultsActivity reads, by session: practice as the live-timing
	 * feed, a race as the results web page, a sprint session as a ready HTML page inside JSON, the others as JSON
	 * columns; an empty body when there are none.
	 */
	static String results(Map<String, String> q) {
		Session s = sessions.stream().filter(x -> String.valueOf(x.id).equals(q.get("id")) && String.valueOf(x.sid).equals(q.get("sid"))
			&& String.valueOf(x.year).equals(q.get("y"))).findFirst().orElse(null);
		if (s == null || s.results.isEmpty())
			return "";
		int[] points = points(s);
		boolean race = points != null;
		String type = s.name.equals("Race") ? "R" : s.name.equals("Qualifying") ? "Q" : s.name.startsWith("Practice ") ? "P" + s.name.substring(9) : s.name + " Results";
		List<String> pos = new ArrayList<>(), num = new ArrayList<>(), name = new ArrayList<>(), team = new ArrayList<>(), time = new ArrayList<>(), pts = new ArrayList<>(), live = new ArrayList<>(), cell = new ArrayList<>();
		double first = 0;
		String[] rows = s.results.split(" ");
		for (int i = 0; i < rows.length; i++) {
			String[] r = rows[i].split(":");
			String[] d = drivers.get(r[0]);
			boolean dnf = r[1].equals("DNF");
			double t = dnf ? 0 : Double.parseDouble(r[1]);
			if (i == 0)
				first = t;
			pos.add(dnf ? "NC" : String.valueOf(i + 1));
			num.add(d[0]);
			name.add(d[1]);
			team.add(d[2]);
			time.add(dnf ? "DNF" : race && i > 0 ? String.format(Locale.US, "+%.3f", t - first) : lap(t));
			pts.add(String.valueOf(race && !dnf && i < points.length ? points[i] : 0));
			// live timing: code, time in s, number, position, gap in 1/10000 s, status (0 classified)
			live.add("{\"F\":\"" + r[0] + "," + (dnf ? 0 : t) + "," + d[0] + "," + (i + 1) + "," + Math.round((t - first) * 10000) + "," + (dnf ? 1 : 0) + "\"}");
			cell.add(esc(d[1]) + (s.name.equals("Race") ? " <span class=\"tla\">" + r[0] + "</span>" : ""));
		}
		boolean dark = "1".equals(q.get("tid"));
		if (s.name.startsWith("Practice "))
			return "SP._input_('f',{\"free\":{\"DR\":[" + String.join(",", live) + "]}});";
		if (s.name.equals("Race"))
			return html(s.event + " " + s.year + " " + s.name, "<meta property=\"og:url\" content=\"https://results.example/results.html/" + s.year + "/races/" + s.id + "/" + s.geo
				+ "/race-result.html\"><h1 class=\"headline\">" + s.name.toUpperCase(Locale.US) + "</h1>" + table(List.of("Pos", "No", "Driver", "Car", "Time/Retired", "PTS"), pos, num, cell, team, time, pts), dark);
		if (s.name.startsWith("Sprint "))
			return "[{\"type\":\"html\",\"data\":" + js(html(s.event + " " + s.name, "<h1 class=\"headline\">" + esc(s.event) + " " + s.year + " " + s.name + " Results</h1>"
				+ (race ? table(List.of("Pos", "No", "Driver", "Team", "Time", "PTS"), pos, num, cell, team, time, pts) : table(List.of("Pos", "No", "Driver", "Team", "Time"), pos, num, cell, team, time)), dark)) + "}]";
		StringBuilder sb = new StringBuilder("[{\"type\":\"").append(type).append("\",\"name\":").append(js(s.event))
			.append(",\"updated\":").append(s.time + (race ? 7200 : 3600)).append(",\"data\":{");
		sb.append("\"position\":").append(jsArray(pos)).append(",\"driversNumber\":").append(jsArray(num)).append(",\"driver\":").append(jsArray(name))
			.append(",\"team\":").append(jsArray(team)).append(",\"time\":").append(jsArray(time));
		if (race)
			sb.append(",\"points\":").append(jsArray(pts));
		return sb.append("}}]").toString();
	}

	/** An HTML table: a header row, then one row per index of the columns (their cells already HTML). */
	@SafeVarargs
	static String table(List<String> heads, List<String>... cols) {
		StringBuilder sb = new StringBuilder("<table><tr>");
		for (String h : heads)
			sb.append("<th>").append(h).append("</th>");
		sb.append("</tr>");
		for (int i = 0; i < cols[0].size(); i++) {
			sb.append("<tr>");
			for (List<String> c : cols)
				sb.append("<td>").append(c.get(i)).append("</td>");
			sb.append("</tr>");
		}
		return sb.append("</table>").toString();
	}

	/** Points by finishing position: race and sprint race score, the other sessions don't. */
	static int[] points(Session s) {
		return s.name.equals("Race") ? RACE_POINTS : s.name.equals("Sprint Race") ? SPRINT_POINTS : null;
	}

	/** Drivers' and constructors' points summed over the races and sprint races with results; HTML, wrapped as [{"type":"html"}] for id=json. */
	static String standings(Map<String, String> q) {
		Map<String, Integer> byDriver = new LinkedHashMap<>(), byTeam = new LinkedHashMap<>();
		int year = 0;
		for (String code : drivers.keySet()) {
			byDriver.put(code, 0);
			byTeam.put(drivers.get(code)[2], 0);
		}
		for (Session s : sessions) {
			int[] points = points(s);
			if (points == null || s.results.isEmpty())
				continue;
			year = Math.max(year, s.year);
			String[] rows = s.results.split(" ");
			for (int i = 0; i < rows.length && i < points.length; i++) {
				String[] r = rows[i].split(":");
				if (r[1].equals("DNF"))
					continue;
				byDriver.merge(r[0], points[i], Integer::sum);
				byTeam.merge(drivers.get(r[0])[2], points[i], Integer::sum);
			}
		}
		StringBuilder sb = new StringBuilder("<h1 class=\"headline\">" + year + " Drivers Standings</h1><table><tr><th>Pos</th><th>Driver</th><th>Team</th><th>PTS</th></tr>");
		int p = 1;
		for (Map.Entry<String, Integer> e : sorted(byDriver)) {
			String[] d = drivers.get(e.getKey());
			sb.append("<tr><td>").append(p++).append("</td><td>").append(esc(d[1])).append(" <span class=\"tla\">").append(e.getKey())
				.append("</span></td><td>").append(esc(d[2])).append("</td><td>").append(e.getValue()).append("</td></tr>");
		}
		sb.append("</table><h2>").append(year).append(" Constructors Standings</h2><table><tr><th>Pos</th><th>Team</th><th>PTS</th></tr>");
		p = 1;
		for (Map.Entry<String, Integer> e : sorted(byTeam))
			sb.append("<tr><td>").append(p++).append("</td><td>").append(esc(e.getKey())).append("</td><td>").append(e.getValue()).append("</td></tr>");
		String doc = html(year + " Standings", sb.append("</table>").toString(), "1".equals(q.get("tid")));
		return "json".equals(q.get("id")) ? "[{\"type\":\"html\",\"data\":" + js(doc) + "}]" : doc;
	}

	static List<Map.Entry<String, Integer>> sorted(Map<String, Integer> points) {
		List<Map.Entry<String, Integer>> list = new ArrayList<>(points.entrySet());
		list.sort(Map.Entry.<String, Integer>comparingByValue().reversed());
		return list;
	}

	/** The app's push backend: register stores a token; test stores it too and records a test push (the newest article) for it. */
	static void push(HttpExchange ex, String what, Map<String, String> q) throws IOException {
		String token = q.getOrDefault("token", "");
		if (token.isEmpty()) {
			send(ex, 400, "text/plain", "token missing");
		} else if (what.equals("register")) {
			tokens.put(token, race(q));
			send(ex, 200, "text/plain", "registered");
		} else if (what.equals("test")) {
			tokens.put(token, race(q));
			Article a = articles.get(0);
			String thumb = BASE + "/images/thumb/" + a.id + ".png";
			String data = "action=news&force=1&id=" + a.id + "&url=" + enc(BASE + "/news/" + a.id + ".html") + "&contentTitle=" + enc("Test notification")
				+ "&title=" + enc(a.title) + "&oTitle=" + enc(a.title) + "&oDate=" + a.date + "&oThumb=" + enc(thumb) + "&thumb=" + enc(thumb);
			pushes.computeIfAbsent(token, k -> new ArrayList<>()).add(data);
			send(ex, 200, "text/plain", "sent");
		} else if (what.equals("pushes")) {
			List<String> list = pushes.remove(token);
			send(ex, 200, "text/plain", list == null ? "" : String.join("\n", list));
		} else {
			send(ex, 404, "text/plain", "not found");
		}
	}

	/** race=1|0 (as FcmUtilities sends it) or true|false. */
	static boolean race(Map<String, String> q) {
		return "1".equals(q.get("race")) || "true".equalsIgnoreCase(q.get("race"));
	}

	static String html(String title, String body, boolean dark) {
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title><style>body{background:" + (dark ? "#000;color:#fff" : "#fff;color:#000")
			+ "}td,th{border:1px solid #888;padding:2px 6px}table{border-collapse:collapse}</style></head><body>" + body + "</body></html>";
	}

	static byte[] png(String color, int w, int h) {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		int rgb = Color.decode(color).getRGB();
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				img.setRGB(x, y, rgb);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(img, "png", out);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return out.toByteArray();
	}

	static String lap(double t) {
		return t >= 3600 ? String.format(Locale.US, "%d:%02d:%06.3f", (int) t / 3600, (int) t / 60 % 60, t % 60)
			: String.format(Locale.US, "%d:%06.3f", (int) t / 60, t % 60);
	}

	/** A 200 carries an ETag of its body; a request that names it gets 304 Not Modified with no body. */
	static void send(HttpExchange ex, int status, String type, Object body) throws IOException {
		byte[] b = body instanceof byte[] ? (byte[]) body : ((String) body).getBytes(StandardCharsets.UTF_8);
		if (status == 200) {
			String tag = "\"" + Integer.toHexString(Arrays.hashCode(b)) + "\"";
			if (tag.equals(ex.getRequestHeaders().getFirst("If-None-Match"))) {
				ex.sendResponseHeaders(304, -1);
				ex.close();
				return;
			}
			ex.getResponseHeaders().set("ETag", tag);
		}
		String accept = ex.getRequestHeaders().getFirst("Accept-Encoding");
		if (b.length > 0 && accept != null && accept.contains("gzip")) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
				gz.write(b);
			}
			b = out.toByteArray();
			ex.getResponseHeaders().set("Content-Encoding", "gzip");
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(b);
		}
	}

	static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<>();
		if (raw != null)
			for (String kv : raw.split("&")) {
				int i = kv.indexOf('=');
				if (!kv.isEmpty())
					q.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
			}
		return q;
	}

	static String enc(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	static String js(String s) {
		StringBuilder sb = new StringBuilder("\"");
		for (char c : s.toCharArray())
			if (c == '"' || c == '\\')
				sb.append('\\').append(c);
			else if (c < 0x20)
				sb.append(String.format("\\u%04x", (int) c));
			else
				sb.append(c);
		return sb.append('"').toString();
	}

	static String jsArray(List<String> list) {
		StringBuilder sb = new StringBuilder("[");
		for (String s : list)
			sb.append(sb.length() > 1 ? "," : "").append(js(s));
		return sb.append(']').toString();
	}
}
