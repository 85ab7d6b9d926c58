/*
 * Stand-in for the catalogue server that the app talks to, which cannot be had here. A small
 * HTTP server on a loopback port that keeps a folder of catalogue data (data/ beside this file)
 * and answers each request from that data: the catalogue lists, each catalogue's structure XML
 * with addresses pointing back at this server, zips of the search database, skin, resources,
 * templates and pages, the images, the login and PIN checks, and the usage stats.
 *
 * Run it alone with: java stubs/catalog-server/catalogserver/CatalogServer.java [port] [data folder]
 */
package catalogserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Binds an HttpServer to the loopback address on the given port, runs it on four threads, and
 * sends every request under /s1/ to handle, which picks an answer by path: a catalogue list, a
 * login or PIN check, a stats hit, the about-us zip or a file of one catalogue. Any exception
 * becomes a 500 reply carrying the exception text. Addresses in replies are built from the
 * request's Host header. A good PIN check maps a random cookie to its catalogue in pinCookies, and
 * a PIN-protected catalogue's catalog.xml gets a 403 unless that cookie comes back; each stats
 * request's raw query is added to the list that hits() returns.
 */
public class CatalogServer {

	public static final int PORT = 47180;
	private static final String ROOT = "/s1/";
	private static final String NO_PIN = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><response>no</response>";

	private final File data;
	private final HttpServer server;
	private final List<String> hits = Collections.synchronizedList(new ArrayList<String>());
	/** PIN cookie values, each with the catalogue it opens. */
	private final Map<String, String> pinCookies = new ConcurrentHashMap<String, String>();

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
		File data = new File(args.length > 1 ? args[1] : "stubs/catalog-server/data");
		new CatalogServer(port, data);
		System.out.println("Catalog server on http://127.0.0.1:" + port + ROOT + " with " + data);
	}

	public CatalogServer(int port, File data) throws IOException {
		this.data = data;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext(ROOT, this::handle);
		server.setExecutor(Executors.newFixedThreadPool(4));
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	/** The query of each stats request, in the order they came. */
	public List<String> hits() {
		return hits;
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath().substring(ROOT.length());
			String host = exchange.getRequestHeaders().getFirst("Host");
			String base = "http://" + host + ROOT;
			String domain = host.split(":")[0];
			byte[] body = exchange.getRequestBody().readAllBytes();
			String[] parts = path.split("/");

			if (path.equals("catalogs.xml")) {
				send(exchange, 200, list(base, null, false));
			} else if (path.startsWith("getcatalogslistloggeduser/")) {
				send(exchange, 200, list(base, null, true));
			} else if (path.equals("makelogin")) {
				Map<String, String> form = parseForm(new String(body, StandardCharsets.UTF_8));
				boolean known = checkUser(form.get("username"), form.get("password"));
				send(exchange, 200, "<response>" + (known ? "yes" : "no") + "</response>");
			} else if (path.equals("users/loginFromDeviceForUsersDevice")) {
				Map<String, String> form = parseMultipart(exchange, body);
				String user = form.get("username");
				if (checkUser(user, form.get("password"))) {
					exchange.getResponseHeaders().add("Set-Cookie", "symfony=" + UUID.randomUUID() + "; path=/; domain=" + domain);
					send(exchange, 200, list(base, user, false));
				} else {
					send(exchange, 200, "<response>no</response>");
				}
			} else if (path.equals("services.php/api/checkCatalogPasswordXML")) {
				Map<String, String> form = parseMultipart(exchange, body);
				String catalogId = form.get("cid");
				String pin = catalog(catalogId).getProperty("pin");
				if (pin != null && pin.equals(form.get("pwd"))) {
					String cookie = UUID.randomUUID().toString();
					pinCookies.put(cookie, catalogId);
					exchange.getResponseHeaders().add("Set-Cookie", "ctasroac=" + cookie + "; path=/; domain=" + domain);
					send(exchange, 200, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><response>yes</response>");
				} else {
					send(exchange, 200, NO_PIN);
				}
			} else if (path.equals("piwik.php")) {
				hits.add(exchange.getRequestURI().getRawQuery());
				send(exchange, 200, "");
			} else if (path.equals("aboutus.zip")) {
				send(exchange, 200, zip(new File(data, "aboutus"), null));
			} else if (parts.length >= 3 && parts[0].equals("catalogs")) {
				catalogFile(exchange, base, parts[1], path.substring(("catalogs/" + parts[1] + "/").length()));
			} else {
				send(exchange, 404, "not found");
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(exchange, 500, String.valueOf(e));
		}
	}

	private void catalogFile(HttpExchange exchange, String base, String catalogId, String name) throws Exception {
		File folder = new File(data, "catalogs/" + catalogId);
		if (name.equals("catalog.xml")) {
			String cookie = cookie(exchange, "ctasroac");
			if (catalog(catalogId).getProperty("pin") != null && (cookie == null || !catalogId.equals(pinCookies.get(cookie)))) {
				send(exchange, 403, NO_PIN);
			} else {
				send(exchange, 200, structure(base + "catalogs/" + catalogId + "/", folder));
			}
		} else if (name.equals("database.zip")) {
			send(exchange, 200, zip(null, Collections.singletonMap("database.xml", database(catalogId, folder))));
		} else if (name.endsWith(".zip") && new File(folder, name.substring(0, name.length() - 4)).isDirectory()) {
			send(exchange, 200, zip(new File(folder, name.substring(0, name.length() - 4)), null));
		} else if (new File(folder, name).isFile()) {
			send(exchange, 200, Files.readAllBytes(new File(folder, name).toPath()));
		} else {
			send(exchange, 404, "not found");
		}
	}

	private Properties catalog(String catalogId) throws IOException {
		Properties properties = new Properties();
		File file = new File(data, "catalogs/" + catalogId + "/catalog.properties");
		if (file.isFile()) {
			FileInputStream in = new FileInputStream(file);
			properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
			in.close();
		}
		return properties;
	}

	private Properties users() throws IOException {
		Properties users = new Properties();
		FileInputStream in = new FileInputStream(new File(data, "users.properties"));
		users.load(in);
		in.close();
		return users;
	}

	private boolean checkUser(String user, String password) throws IOException {
		return user != null && password != null && password.equals(users().getProperty(user));
	}

	/**
	 * The catalogue list: every catalogue without an owner, and with a user also that user's own.
	 * The preview list adds each one's expiry and last preview.
	 */
	private String list(String base, String user, boolean preview) throws IOException {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<catalogs>\n");
		xml.append("<hasusers>").append(users().isEmpty() ? 0 : 1).append("</hasusers>\n");
		if (new File(data, "aboutus").isDirectory())
			xml.append("<urlaboutuszip>").append(base).append("aboutus.zip</urlaboutuszip>\n");
		File[] folders = new File(data, "catalogs").listFiles();
		Arrays.sort(folders);
		for (File folder : folders) {
			String id = folder.getName();
			Properties c = catalog(id);
			String owner = c.getProperty("owner");
			if (owner != null && !owner.equals(user))
				continue;
			String url = base + "catalogs/" + id + "/";
			xml.append("<catalog id=\"").append(id).append("\">")
				.append(element("name", escape(c.getProperty("name"))))
				.append(element("version", c.getProperty("version")))
				.append(element("isvisible", c.getProperty("visible")))
				.append(element("isprotected", c.getProperty("pin") != null ? "1" : "0"))
				.append(element("thumbsmallurl", url + c.getProperty("thumb")))
				.append(element("thumbbigurl", url + c.getProperty("thumb")))
				.append(element("xmlstructureurl", url + "catalog.xml"));
			if (preview)
				xml.append(element("expiry", c.getProperty("expiry"))).append(element("last_preview", c.getProperty("last_preview")));
			xml.append("</catalog>\n");
		}
		return xml.append("</catalogs>\n").toString();
	}

	/** The structure XML of the data, each address in it made absolute under this catalogue's. */
	private String structure(String catalogUrl, File folder) throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(folder, "structure.xml"));
		NodeList all = doc.getElementsByTagName("*");
		for (int i = 0; i < all.getLength(); i++) {
			Element element = (Element) all.item(i);
			if (element.getTagName().startsWith("url") && !element.getTextContent().startsWith("http"))
				element.setTextContent(catalogUrl + element.getTextContent());
		}
		StringWriter out = new StringWriter();
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
		return out.toString();
	}

	/**
	 * The search database: its first query creates the search table, each further one inserts
	 * the text of one page (the text.txt in the page's folder).
	 */
	private byte[] database(String catalogId, File folder) throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(folder, "structure.xml"));
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<database>\n");
		xml.append(element("query", "CREATE VIRTUAL TABLE search USING FTS3(pid INTEGER, did INTEGER, text_search TEXT)")).append("\n");
		NodeList pages = doc.getElementsByTagName("page");
		for (int i = 0; i < pages.getLength(); i++) {
			Element page = (Element) pages.item(i);
			File text = new File(folder, "pages/" + page.getAttribute("number") + "/text.txt");
			if (!text.isFile())
				continue;
			String words = new String(Files.readAllBytes(text.toPath()), StandardCharsets.UTF_8).trim().replace("'", "''");
			xml.append(element("query", escape("INSERT INTO search (pid, did, text_search) VALUES (" + Integer.parseInt(page.getAttribute("id"))
					+ ", " + Integer.parseInt(catalogId) + ", '" + words + "')"))).append("\n");
		}
		return xml.append("</database>\n").toString().getBytes(StandardCharsets.UTF_8);
	}

	/** A zip of the folder's folders and files, or of the given entries. */
	private static byte[] zip(File folder, Map<String, byte[]> entries) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		Map<String, byte[]> files = entries != null ? entries : new TreeMap<String, byte[]>();
		if (folder != null)
			collect(folder, "", files);
		for (Map.Entry<String, byte[]> file : files.entrySet()) {
			zip.putNextEntry(new ZipEntry(file.getKey()));
			if (file.getValue() != null)
				zip.write(file.getValue());
			zip.closeEntry();
		}
		zip.close();
		return bytes.toByteArray();
	}

	private static void collect(File folder, String prefix, Map<String, byte[]> files) throws IOException {
		for (File file : folder.listFiles()) {
			if (file.isDirectory()) {
				files.put(prefix + file.getName() + "/", null);
				collect(file, prefix + file.getName() + "/", files);
			}
			else
				files.put(prefix + file.getName(), Files.readAllBytes(file.toPath()));
		}
	}

	private static String cookie(HttpExchange exchange, String name) {
		List<String> headers = exchange.getRequestHeaders().get("Cookie");
		for (String header : headers != null ? headers : Collections.<String>emptyList())
			for (String pair : header.split(";"))
				if (pair.trim().startsWith(name + "="))
					return pair.trim().substring(name.length() + 1);
		return null;
	}

	private static Map<String, String> parseForm(String form) throws IOException {
		Map<String, String> values = new HashMap<String, String>();
		for (String pair : form.split("&")) {
			String[] kv = pair.split("=", 2);
			if (kv.length == 2)
				values.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
		}
		return values;
	}

	/** The fields of a multipart/form-data body. */
	private static Map<String, String> parseMultipart(HttpExchange exchange, byte[] body) {
		Map<String, String> values = new HashMap<String, String>();
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		String boundary = "--" + type.replaceAll(".*boundary=([^;]+).*", "$1");
		for (String part : new String(body, StandardCharsets.UTF_8).split(Pattern.quote(boundary))) {
			int name = part.indexOf("name=\"");
			int value = part.indexOf("\r\n\r\n");
			if (name < 0 || value < 0)
				continue;
			values.put(part.substring(name + 6, part.indexOf('"', name + 6)), part.substring(value + 4, part.lastIndexOf("\r\n")));
		}
		return values;
	}

	private static String element(String name, String value) {
		return "<" + name + ">" + value + "</" + name + ">";
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static void send(HttpExchange exchange, int status, String body) throws IOException {
		send(exchange, status, body.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
