/* Stand-in for the group chat web server, which cannot be had here: an HTTP server on 127.0.0.1. */
package org.weldabex.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * POST /groupchat/send takes a form with group_id, from, type, date, unique_key and content,
 * keeps the message for its group and answers the error code: 0, or 1 when a field is missing.
 */
public class GroupChatServer {
	private static final String[] FIELDS = { "group_id", "from", "type", "date", "unique_key", "content" };

	private final HttpServer server;
	private final Map<String, List<Map<String, String>>> groups = new ConcurrentHashMap<String, List<Map<String, String>>>();

	/** Starts on any free port. */
	public GroupChatServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/groupchat/send", this::send);
		server.start();
	}

	/** host:port, the form domain_preference takes. */
	public String address() {
		return server.getAddress().getHostString() + ":" + server.getAddress().getPort();
	}

	/** The messages kept for a group, oldest first, each as its form fields. */
	public List<Map<String, String>> messages(String groupId) {
		return groups.getOrDefault(groupId, new CopyOnWriteArrayList<Map<String, String>>());
	}

	public void stop() {
		server.stop(0);
	}

	private void send(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		int error = 0;
		for (String field : FIELDS) {
			if (form.getOrDefault(field, "").isEmpty()) {
				error = 1;
			}
		}
		if (error == 0) {
			groups.computeIfAbsent(form.get("group_id"), g -> new CopyOnWriteArrayList<Map<String, String>>()).add(form);
		}
		byte[] answer = String.valueOf(error).getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, answer.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(answer);
		}
	}
}
