// Stand-in for Twitter's API and sign-in server, on loopback. Its constructor points twitter4j at
// it through twitter4j's own settings. Its sign-in page plays a user who allows the app.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class TwitterServer {
	/** Each status posted: its text, and " +photo(n bytes)" when it came with one. */
	public final List<String> posts = Collections.synchronizedList(new ArrayList<String>());
	private final Map<String, String> callbacks = new ConcurrentHashMap<String, String>();
	private final Map<String, String> verifiers = new ConcurrentHashMap<String, String>();
	private final Set<String> accessTokens = ConcurrentHashMap.newKeySet();

	/** Serves on the given port, or on a free one for 0. */
	public TwitterServer(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
		String base = "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/";
		System.setProperty("twitter4j.restBaseURL", base + "1.1/");
		System.setProperty("twitter4j.oauth.requestTokenURL", base + "oauth/request_token");
		System.setProperty("twitter4j.oauth.authenticationURL", base + "oauth/authenticate");
		System.setProperty("twitter4j.oauth.accessTokenURL", base + "oauth/access_token");
	}

	/** A parameter from the OAuth header (key="value"), the query or a form (key=value). */
	private static String param(String params, String key) {
		Matcher m = Pattern.compile("(?<!\\w)" + key + "=\"?([^\"&,]*)").matcher(params);
		return m.find() ? URLDecoder.decode(m.group(1), StandardCharsets.UTF_8) : null;
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		byte[] body = ex.getRequestBody().readAllBytes();
		String params = ex.getRequestHeaders().getFirst("Authorization") + "," + ex.getRequestURI().getRawQuery() + "&"
				+ new String(body, StandardCharsets.UTF_8);
		String token = param(params, "oauth_token");
		// Any consumer key and signature pass here and on every later path: unlike Twitter, the
		// server never checks oauth_signature or the token secrets it hands out.
		if (path.equals("/oauth/request_token") && param(params, "oauth_callback") != null) {
			String requestToken = UUID.randomUUID().toString();
			callbacks.put(requestToken, param(params, "oauth_callback"));
			reply(ex, 200, "oauth_token=" + requestToken + "&oauth_token_secret=" + UUID.randomUUID()
					+ "&oauth_callback_confirmed=true");
		} else if (path.equals("/oauth/authenticate") && token != null && callbacks.containsKey(token)) {
			String verifier = UUID.randomUUID().toString();
			verifiers.put(token, verifier);
			ex.getResponseHeaders().set("Location", callbacks.get(token) + "?oauth_token=" + token + "&oauth_verifier=" + verifier);
			reply(ex, 302, "");
		} else if (path.equals("/oauth/access_token") && token != null && verifiers.containsKey(token)
				&& verifiers.remove(token).equals(param(params, "oauth_verifier"))) {
			String accessToken = UUID.randomUUID().toString();
			accessTokens.add(accessToken);
			reply(ex, 200, "oauth_token=" + accessToken + "&oauth_token_secret=" + UUID.randomUUID()
					+ "&user_id=1&screen_name=player");
		} else if (token == null || !accessTokens.contains(token)) {
			error(ex, 401, 32, "Could not authenticate you.");
		} else if (path.equals("/1.1/statuses/update.json")) {
			// Any text is taken, even a repeat of an earlier status or a missing one; Twitter
			// would refuse a duplicate or over-long status.
			posted(ex, param(params, "status"), "");
		} else if (path.equals("/1.1/statuses/update_with_media.json")) {
			String contentType = ex.getRequestHeaders().getFirst("Content-Type");
			String boundary = contentType.substring(contentType.indexOf("boundary=") + 9);
			String text = null;
			int photoBytes = 0;
			// ISO-8859-1 keeps one char per byte, so the photo's length in chars is its size.
			for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote("--" + boundary))) {
				int start = part.indexOf("\r\n\r\n") + 4;
				if (part.contains("name=\"status\"")) {
					text = new String(part.substring(start, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1),
							StandardCharsets.UTF_8);
				} else if (part.contains("name=\"media[]\"")) {
					photoBytes = part.length() - 2 - start;
				}
			}
			posted(ex, text, " +photo(" + photoBytes + " bytes)");
		} else {
			error(ex, 404, 34, "Sorry, that page does not exist.");
		}
	}

	private void posted(HttpExchange ex, String text, String photo) throws IOException {
		posts.add(text + photo);
		// Ids count posts from 1 and the reply has only id, text, created_at and a user; Twitter's
		// status carries many more fields.
		reply(ex, 200, "{\"id\":" + posts.size() + ",\"text\":" + JSONObject.quote(text)
				+ ",\"created_at\":\"Tue Dec 15 12:00:00 +0000 2026\",\"user\":{\"id\":1,\"screen_name\":\"player\"}}");
	}

	private static void error(HttpExchange ex, int status, int code, String message) throws IOException {
		reply(ex, status, "{\"errors\":[{\"message\":" + JSONObject.quote(message) + ",\"code\":" + code + "}]}");
	}

	private static void reply(HttpExchange ex, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		ex.getResponseBody().write(bytes);
		ex.close();
	}
}
