/*
 * Stand-in for the site's /appServer/ endpoints that the app calls, which can't be had here (JDK httpserver).
 * Run: java stubs/server/SiteServer.java PORT FILE. FILE: a notification a line, tab-separated:
 * id, short_title, title, message, target_link. Reports and registrations are printed and kept in log.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SiteServer {

	public final List<String> log = new ArrayList<>();
	private final Map<String, String> userOfGcmId = new HashMap<>();
	private final Path file;
	private final HttpServer http;

	public SiteServer(int port, Path file) throws IOException {
		this.file = file;
		http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		http.createContext("/appServer/", this::handle);
		http.start();
	}

	public static void main(String[] args) throws IOException {
		new SiteServer(Integer.parseInt(args[0]), Path.of(args[1]));
	}

	public void stop() {
		http.stop(0);
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		String endpoint = exchange.getRequestURI().getPath().split("/")[2];
		Map<String, String> query = new HashMap<>();
		for(String pair : String.valueOf(exchange.getRequestURI().getQuery()).split("&")) {
			String[] nameValue = pair.split("=", 2);
			query.put(nameValue[0], nameValue.length > 1 ? nameValue[1] : "");
		}
		String gcmId = query.get("gcmid");
		String answer = "{\"action\":0}";
		if(endpoint.equals("getNotif")) {
			answer = newestNotification();
		} else if(endpoint.equals("addRegisteredGCMid")) {
			userOfGcmId.put(gcmId, "");
		} else if(endpoint.equals("bindGCMidWithUserid") && userOfGcmId.containsKey(gcmId)) {
			userOfGcmId.put(gcmId, query.get("userid"));
			answer = "{\"action\":1}";
		}
		if(!endpoint.equals("getNotif")) {
			log.add(endpoint + " " + query + " -> " + answer);
			System.out.println(log.get(log.size() - 1));
		}
		byte[] body = answer.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	private String newestNotification() throws IOException {
		String[] newest = null;
		for(String line : Files.readAllLines(file)) {
			String[] fields = line.split("\t");
			if(fields.length == 5 && (newest == null || Integer.parseInt(fields[0]) > Integer.parseInt(newest[0]))) {
				newest = fields;
			}
		}
		if(newest == null) {
			return "{\"action\":0}";
		}
		return "{\"action\":1,\"data\":{\"0\":{\"id\":" + Integer.parseInt(newest[0]) + ",\"short_title\":" + quote(newest[1])
				+ ",\"title\":" + quote(newest[2]) + ",\"message\":" + quote(newest[3]) + ",\"target_link\":" + quote(newest[4]) + "}}}";
	}

	private static String quote(String text) {
		return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}
}
