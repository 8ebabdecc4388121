// Stand-in for the two web services the game calls, which can't be reached from these machines:
// Twitter's OAuth 1.0a sign-in over https (/oauth/request_token, /oauth/authorize,
// /oauth/access_token) and Yahoo's time service over http (/TimeService/V1/getTime). Servers on
// 127.0.0.1 on free ports: plain HTTP for the time service, and HTTPS for Twitter behind a proxy
// port that answers CONNECT, with a certificate for api.twitter.com that keytool makes at start.
// Its caller starts and stops it, points Java's proxy properties at it (http.proxyHost and
// http.proxyPort at getPort(), https.proxyHost and https.proxyPort at getSecurePort()) and trusts
// getSslContext(), so the game's URLs reach it unchanged.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class WebServer {
	private static final Pattern PARAMETER = Pattern.compile("(\\w+)=\"([^\"]*)\"");
	private static final String PASSWORD = "standin";

	private final HttpServer server;
	private final HttpsServer secure;
	private final ServerSocket proxy;
	private final SSLContext sslContext;
	/** Each issued request token's callback, and its verifier once the user has approved it. */
	private final Map<String, String> callbacks = Collections.synchronizedMap(new HashMap<String, String>());
	private final Map<String, String> verifiers = Collections.synchronizedMap(new HashMap<String, String>());
	/** "METHOD path" of every request served, oldest first. */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

	private WebServer() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		secure = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		sslContext = selfSigned();
		secure.setHttpsConfigurator(new HttpsConfigurator(sslContext));
		proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		secure.createContext("/oauth/request_token", exchange -> {
			String token = fresh();
			callbacks.put(token, oauthParameters(exchange).get("oauth_callback"));
			answer(exchange, 200, "oauth_token=" + token + "&oauth_token_secret=" + fresh() + "&oauth_callback_confirmed=true");
		});
		secure.createContext("/oauth/authorize", exchange -> {
			String query = exchange.getRequestURI().getQuery();
			String token = query == null ? null : query.replaceFirst("^.*oauth_token=([^&]*).*$", "$1");
			String callback = callbacks.get(token);
			if (callback == null) {
				answer(exchange, 401, "Unknown request token");
				return;
			}
			String verifier = fresh();
			verifiers.put(token, verifier);
			exchange.getResponseHeaders().set("Location", callback + (callback.contains("?") ? "&" : "?")
					+ "oauth_token=" + token + "&oauth_verifier=" + verifier);
			answer(exchange, 302, "");
		});
		secure.createContext("/oauth/access_token", exchange -> {
			Map<String, String> parameters = oauthParameters(exchange);
			String token = parameters.get("oauth_token");
			String verifier = verifiers.get(token);
			if (verifier == null || !verifier.equals(parameters.get("oauth_verifier"))) {
				answer(exchange, 401, "Invalid request token or verifier");
				return;
			}
			callbacks.remove(token);
			verifiers.remove(token);
			answer(exchange, 200, "oauth_token=" + fresh() + "&oauth_token_secret=" + fresh());
		});
		server.createContext("/TimeService/V1/getTime", exchange ->
				answer(exchange, 200, "{\"Result\":{\"Timestamp\":\"" + System.currentTimeMillis() + "\"}}"));
	}

	public static WebServer start() throws Exception {
		WebServer webServer = new WebServer();
		webServer.server.start();
		webServer.secure.start();
		daemon(() -> {
			try {
				while (true) {
					Socket client = webServer.proxy.accept();
					daemon(() -> webServer.tunnel(client));
				}
			} catch (IOException closed) {
				// stopped
			}
		});
		return webServer;
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public int getSecurePort() {
		return proxy.getLocalPort();
	}

	public SSLContext getSslContext() {
		return sslContext;
	}

	public void stop() throws IOException {
		proxy.close();
		server.stop(0);
		secure.stop(0);
	}

	/** A key pair and certificate for api.twitter.com, made by the JDK's keytool. */
	private static SSLContext selfSigned() throws Exception {
		File store = File.createTempFile("standin", ".p12");
		store.delete();
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-alias", "standin", "-keyalg", "RSA", "-dname", "CN=api.twitter.com", "-ext", "SAN=dns:api.twitter.com",
				"-validity", "1", "-storetype", "PKCS12", "-keystore", store.getPath(),
				"-storepass", PASSWORD, "-keypass", PASSWORD).inheritIO().start();
		if (keytool.waitFor() != 0) {
			throw new IOException("keytool failed");
		}
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(store)) {
			keys.load(in, PASSWORD.toCharArray());
		}
		store.delete();
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, PASSWORD.toCharArray());
		TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trustManagers.init(keys);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
		return context;
	}

	/** Answers a CONNECT request, then carries its bytes to and from the HTTPS server. */
	private void tunnel(Socket client) {
		try (Socket in = client; Socket out = new Socket(InetAddress.getLoopbackAddress(), secure.getAddress().getPort())) {
			InputStream request = in.getInputStream();
			// The request's head ends at its first empty line.
			for (int b, ends = 0; ends < 4 && (b = request.read()) != -1; ) {
				ends = b == '\r' || b == '\n' ? ends + 1 : 0;
			}
			in.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			Thread back = daemon(() -> pipe(out, in));
			pipe(in, out);
			back.join();
		} catch (IOException | InterruptedException e) {
			// the client went away
		}
	}

	private static void pipe(Socket from, Socket to) {
		try {
			from.getInputStream().transferTo(to.getOutputStream());
			to.shutdownOutput();
		} catch (IOException e) {
			// either side closed
		}
	}

	private static Thread daemon(Runnable work) {
		Thread thread = new Thread(work);
		thread.setDaemon(true);
		thread.start();
		return thread;
	}

	private static String fresh() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	/** The oauth_* parameters of the request's Authorization header, decoded. */
	private static Map<String, String> oauthParameters(HttpExchange exchange) {
		Map<String, String> parameters = new HashMap<String, String>();
		String header = exchange.getRequestHeaders().getFirst("Authorization");
		Matcher matcher = PARAMETER.matcher(header == null ? "" : header);
		while (matcher.find()) {
			parameters.put(matcher.group(1), URLDecoder.decode(matcher.group(2), StandardCharsets.UTF_8));
		}
		return parameters;
	}

	private void answer(HttpExchange exchange, int status, String body) throws IOException {
		requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath());
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
