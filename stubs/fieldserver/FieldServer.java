/*
 * Stand-in for the field server (android.php/simbrocam/... on Constants.HOST), which can't be had
 * here: a small working replacement on 127.0.0.1 that keeps the records posted to it, answers the
 * catalogs from catalogos.txt beside this file and stores uploaded files in a folder. It speaks
 * HTTPS with a self-signed certificate for 127.0.0.1, which the JDK's keytool makes on first use
 * in target/fieldserver.p12 (password "fieldserver"); the build has the tests trust it.
 *
 * Start: java stubs/fieldserver/FieldServer.java PORT UPLOAD_FOLDER   (from the project's root)
 */
package fieldserver;

import com.sun.net.httpserver.HttpExchange;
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
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class FieldServer {
	static final String[] UBIC_COLUMNS = {"id", "name", "status", "y", "x", "superf"};
	static final Path KEYSTORE = Paths.get("target/fieldserver.p12");
	static final char[] PASSWORD = "fieldserver".toCharArray();

	/** The records received, by imei and id_bd_cel. */
	public final Map<String, Map<String, String>> registros = new ConcurrentHashMap<>();
	private final HttpsServer server;
	private final Path uploads;
	private final Path catalogos = Paths.get("stubs/fieldserver/catalogos.txt");

	public FieldServer(int port, Path uploads) throws IOException {
		this.uploads = Files.createDirectories(uploads);
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls()));
		server.createContext("/android.php/simbrocam/", this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		new FieldServer(Integer.parseInt(args[0]), Paths.get(args[1]));
		System.out.println("field server on 127.0.0.1:" + args[0]);
	}

	/** TLS with the key from KEYSTORE, made first if it isn't there. */
	private static SSLContext tls() throws IOException {
		try {
			if (!Files.exists(KEYSTORE)) {
				Files.createDirectories(KEYSTORE.getParent());
				Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
						"-genkeypair", "-alias", "fieldserver", "-keyalg", "RSA", "-validity", "3650", "-dname", "CN=127.0.0.1",
						"-ext", "SAN=ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", KEYSTORE.toString(),
						"-storepass", new String(PASSWORD)).inheritIO().start();
				if (keytool.waitFor() != 0) throw new IOException("keytool could not make " + KEYSTORE);
			}
			KeyStore keys = KeyStore.getInstance("PKCS12");
			try (InputStream in = Files.newInputStream(KEYSTORE)) {
				keys.load(in, PASSWORD);
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keys, PASSWORD);
			SSLContext tls = SSLContext.getInstance("TLS");
			tls.init(kmf.getKeyManagers(), null, null);
			return tls;
		} catch (GeneralSecurityException | InterruptedException e) {
			throw new IOException(e);
		}
	}

	private void handle(HttpExchange ex) throws IOException {
		String action = ex.getRequestURI().getPath().replaceFirst(".*/", "");
		byte[] body = ex.getRequestBody().readAllBytes();
		String answer;
		switch (action) {
			case "guardaRegistro":
				answer = guardaRegistro(form(body));
				break;
			case "updateTable":
				answer = rows(form(body).get("table"), 2);
				break;
			case "updateTableUbic":
				answer = rows("catCampos", UBIC_COLUMNS.length);
				break;
			case "uploadFile":
				answer = uploadFile(ex.getRequestHeaders().getFirst("Content-Type"), body);
				break;
			default:
				answer = result(0, "unknown action " + action);
		}
		byte[] out = answer.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(200, out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	/** A form body; where a name comes twice the last one counts, as PHP reads it. */
	static Map<String, String> form(byte[] body) {
		Map<String, String> form = new LinkedHashMap<>();
		for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
					URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return form;
	}

	private String guardaRegistro(Map<String, String> rec) {
		for (String required : new String[] {"imei", "campo_id", "fecha"}) {
			if (rec.getOrDefault(required, "").isEmpty()) return result(0, "Falta " + required);
		}
		registros.put(rec.get("imei") + "/" + rec.get("id_bd_cel"), rec);
		return result(1, "Insertado");
	}

	/** The catalog's rows from the data file: tab-separated, the table's name first. */
	private String rows(String table, int columns) throws IOException {
		List<String> rows = new ArrayList<>();
		for (String line : Files.readAllLines(catalogos, StandardCharsets.UTF_8)) {
			String[] f = line.split("\t");
			if (line.startsWith("#") || !f[0].equals(table)) continue;
			List<String> fields = new ArrayList<>();
			for (int i = 0; i < columns; i++) fields.add(quote(UBIC_COLUMNS[i]) + ":" + quote(f[i + 1]));
			rows.add("{" + String.join(",", fields) + "}");
		}
		if (rows.isEmpty()) return result(0, "Tabla desconocida: " + table);
		return "{\"success\":1,\"rows\":[" + String.join(",", rows) + "]}";
	}

	/** A multipart form with the fields imei and file; the file is stored as IMEI_NAME. */
	private String uploadFile(String contentType, byte[] body) throws IOException {
		String boundary = "--" + contentType.replaceFirst(".*boundary=", "");
		String text = new String(body, StandardCharsets.ISO_8859_1);
		String imei = "", name = null, content = null;
		for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
			int headerEnd = part.indexOf("\r\n\r\n");
			if (headerEnd < 0) continue;
			String headers = part.substring(0, headerEnd);
			String value = part.substring(headerEnd + 4, part.length() - 2);
			if (headers.contains("filename=\"")) {
				name = headers.replaceFirst("(?s).*filename=\"([^\"]*)\".*", "$1");
				content = value;
			} else if (headers.contains("name=\"imei\"")) {
				imei = value;
			}
		}
		if (content == null) return result(0, "No se recibió archivo");
		Path stored = uploads.resolve(imei + "_" + Paths.get(name).getFileName());
		Files.write(stored, content.getBytes(StandardCharsets.ISO_8859_1));
		return "{\"success\":1,\"size\":" + Files.size(stored) + "}";
	}

	private static String result(int success, String msg) {
		return "{\"success\":" + success + ",\"msg\":" + quote(msg) + "}";
	}

	private static String quote(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}
}
