// Stand-in for the two web services the game calls, which can't be reached from these machines:
// Twitter's OAuth 1.0a sign-in (/oauth/request_token, /oauth/authorize, /oauth/access_token) and
// Yahoo's time service (/TimeService/V1/getTime). An HTTP server on 127.0.0.1 on a free port; its
// caller starts and stops it and points Java's proxy properties (http.proxyHost, http.proxyPort) at
// it, so the game's plain http URLs reach it unchanged.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebServer {
	private static final Pattern PARAMETER = Pattern.compile("(\\w+)=\"([^\"]*)\"");

	private final HttpServer server;
	/** Each issued request token's callback, and its verifier once the user has approved it. */
	private final Map<String, String> callbacks = Collections.synchronizedMap(new HashMap<String, String>());
	private final Map<String, String> verifiers = Collections.synchronizedMap(new HashMap<String, String>());
	/** "METHOD path" of every request served, oldest first. */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

	private WebServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/oauth/request_token", exchange -> {
			String token = fresh();
			callbacks.put(token, oauthParameters(exchange).get("oauth_callback"));
			answer(exchange, 200, "oauth_token=" + token + "&oauth_token_secret=" + fresh() + "&oauth_callback_confirmed=true");
		});
		server.createContext("/oauth/authorize", exchange -> {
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
		server.createContext("/oauth/access_token", exchange -> {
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

	public static WebServer start() throws IOException {
		WebServer webServer = new WebServer();
		webServer.server.start();
		return webServer;
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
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
