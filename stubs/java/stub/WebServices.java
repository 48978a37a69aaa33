package stub;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Stand-in for the web services the code names (.example hosts), on 127.0.0.1 ports 80 (HTTP)
 * and 443 (HTTPS); the JVM finds them by -Djdk.net.hosts.file=stubs/hosts and trusts them by
 * -Djavax.net.ssl.trustStore=target/web.jks (made here with keytool when missing). Every request
 * is appended to $ROBOT_STUB_STATE/web.log as "METHOD PATH?QUERY BODY". While
 * $ROBOT_STUB_STATE/web-down exists every service answers 503. The licence servers (TTS licence,
 * PUX licence) always refuse, and so does the speech recognition server, which checks a licence:
 * it keeps the audio it was sent in $ROBOT_STUB_STATE/speech.raw and answers 498 (no licence).
 */
public class WebServices {
	static final File STATE = new File(System.getenv().getOrDefault("ROBOT_STUB_STATE", "/tmp/robot-stub"));
	public static final File KEYSTORE = new File("target/web.jks");
	static final Pattern CODE = Pattern.compile("code=([^&]*)");
	static final String SPEECH = "/SpeechRecogLicenseCheckTomcat/SpeechrecogHttpServerLimit";

	final Set<String> robots = new HashSet<>();
	final Map<Integer, String> owners = new HashMap<>();
	HttpServer http;
	HttpsServer https;

	public WebServices start() throws Exception {
		STATE.mkdirs();
		InetAddress lo = InetAddress.getLoopbackAddress();
		http = HttpServer.create(new InetSocketAddress(lo, 80), 50);
		http.createContext("/", this::handle);
		http.start();
		https = HttpsServer.create(new InetSocketAddress(lo, 443), 50);
		https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
		https.createContext("/", this::handle);
		https.start();
		return this;
	}

	static SSLContext sslContext() throws Exception {
		char[] pass = "changeit".toCharArray();
		if (!KEYSTORE.exists()) {
			KEYSTORE.getParentFile().mkdirs();
			Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "web",
					"-keyalg", "RSA", "-validity", "3650", "-dname", "CN=api.robot.example",
					"-ext", "SAN=dns:api.robot.example,dns:speech-recognition.example", "-keystore", KEYSTORE.getPath(), "-storepass", "changeit")
					.inheritIO().start();
			if (p.waitFor() != 0) throw new IOException("keytool failed");
		}
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(KEYSTORE)) {
			ks.load(in, pass);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pass);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		return ctx;
	}

	/** The serial code of a hardware code: ten digits from it, then their sum modulo 100. */
	public static String serialCode(String hwcode) {
		String ten = String.format("%010d", (hwcode.hashCode() & 0x7fffffffL) % 10000000000L);
		return ten + checksum(ten);
	}

	synchronized void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String query = ex.getRequestURI().getRawQuery();
		byte[] raw = ex.getRequestBody().readAllBytes();
		String body = new String(raw, StandardCharsets.UTF_8);
		if (path.equals(SPEECH)) {
			Files.write(new File(STATE, "speech.raw").toPath(), raw);
			body = raw.length + " bytes of audio";
		}
		try (FileWriter log = new FileWriter(new File(STATE, "web.log"), true)) {
			log.write(ex.getRequestMethod() + " " + path + (query == null ? "" : "?" + query) + " " + body + "\n");
		}
		Matcher m = CODE.matcher(query == null ? "" : query);
		String code = m.find() ? m.group(1) : "";
		int status = 200;
		String answer = "OK";
		if (new File(STATE, "web-down").exists()) {
			status = 503;
			answer = "Service Unavailable";
		} else if (path.equals("/serialcode/sotaaddrobot.php")) {
			answer = robots.add(code) ? "OK" : "Error: already registered";
		} else if (path.equals("/serialcode/sotagetserial.php")) {
			answer = robots.contains(code) ? serialCode(code) : "Error: not registered";
		} else if (path.startsWith("/serialcode/sotaaddpuxlicense") || path.startsWith("/serialcode/sotagetpuxlicense")) {
			answer = "Error: no license";
		} else if (path.startsWith("/TTSServerLicense/")) {
			status = 403;
			answer = "no license";
		} else if (path.equals(SPEECH)) {
			status = 498;
			answer = "no license";
		} else if (path.equals("/api/SotaWebData/Update")) {
			status = webData(body);
		}
		byte[] out = answer.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(status, out.length);
		ex.getResponseBody().write(out);
		ex.close();
	}

	/** User and friend registration, answering the web data API's status codes. */
	int webData(String body) {
		Gson gson = new Gson();
		JsonObject rq = gson.fromJson(body, JsonObject.class);
		String command = rq.get("command").getAsString();
		JsonObject data = gson.fromJson(rq.get("jsondata").getAsString(), JsonObject.class);
		String serial = data.has("serialcode") ? data.get("serialcode").getAsString() : null;
		if (!command.equals("USER_REG") && !command.equals("FRIEND_REG")) return 490;
		if (serial == null || !isSerialCode(serial)) return 491;
		if (command.equals("FRIEND_REG")) {
			return isSerialCode(data.get("friendserialcode").getAsString()) ? 200 : 492;
		}
		int owner = data.get("ownerid").getAsInt();
		String had = owners.putIfAbsent(owner, serial);
		if (had == null) return 200;
		return had.equals(serial) ? 492 : 493;
	}

	static boolean isSerialCode(String s) {
		return s.matches("[0-9]{12}") && s.substring(10).equals(checksum(s.substring(0, 10)));
	}

	static String checksum(String ten) {
		int sum = 0;
		for (char c : ten.toCharArray()) sum += c - '0';
		return String.format("%02d", sum % 100);
	}

	public static void main(String[] args) throws Exception {
		new WebServices().start();
		System.out.println("web services stand-in on 127.0.0.1:80 and :443, log in " + new File(STATE, "web.log"));
		Thread.currentThread().join();
	}
}
