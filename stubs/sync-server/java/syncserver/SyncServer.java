/*
 * Stand-in for the event's sync server, which is not available here. It keeps one event, its
 * proxy id and token, the guests (each with its contingent) and a pool of free codes in a JSON data
 * file (stubs/sync-server/event.json is a sample), applies what the app sends and writes it back.
 * Only for trying and testing the app; it is not part of the app's classes.
 *
 * Start: mvn -B test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=syncserver.SyncServer
 *        -Dexec.args="stubs/sync-server/event.json 8080"
 * The app's sync URL is then http://127.0.0.1:8080/ with the proxy id and token of the data file.
 */
package syncserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

public class SyncServer {

	private static final List<String> NUMBER_FIELDS = Arrays.asList("gid", "gpi", "gst", "pgd");

	private final Path dataFile;
	private final HttpServer server;
	private final Gson gson = new GsonBuilder().setPrettyPrinting().create();

	public SyncServer(Path dataFile, int port) throws IOException {
		this.dataFile = dataFile;
		this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		this.server.createContext("/", this::handle);
	}

	public static void main(String[] args) throws IOException {
		SyncServer server = new SyncServer(Paths.get(args.length > 0 ? args[0] : "stubs/sync-server/event.json"),
				args.length > 1 ? Integer.parseInt(args[1]) : 8080);
		server.start();
		System.out.println("Sync server on http://127.0.0.1:" + server.getPort() + "/");
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		JsonObject answer;
		try {
			answer = sync(exchange.getRequestURI().getPath(),
					new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		} catch (RuntimeException e) {
			answer = refusal("Bad request: " + e.getMessage());
		}
		byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/**
	 * The path ends in proxy/ID/token/TOKEN, with /contingent/NAME added for a part of the guests;
	 * the form field "json" holds {"event": id, "data": [guests]}.
	 */
	private JsonObject sync(String path, String form) throws IOException {
		List<String> segments = Arrays.asList(path.split("/"));
		int proxy = segments.lastIndexOf("proxy");
		int token = segments.lastIndexOf("token");
		int contingentAt = segments.lastIndexOf("contingent");
		String contingent = contingentAt > 0 && contingentAt + 1 < segments.size() ? segments.get(contingentAt + 1) : null;

		JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8)).getAsJsonObject();
		if (proxy < 0 || proxy + 1 >= segments.size() || !segments.get(proxy + 1).equals(data.get("proxy_id").getAsString())) {
			return refusal("Unknown proxy id");
		}
		if (token < 0 || token + 1 >= segments.size() || !segments.get(token + 1).equals(data.get("token").getAsString())) {
			return refusal("Invalid token");
		}

		JsonArray received = new JsonArray();
		for (String field : form.split("&")) {
			if (field.startsWith("json=")) {
				received = JsonParser.parseString(URLDecoder.decode(field.substring(5), StandardCharsets.UTF_8))
						.getAsJsonObject().getAsJsonArray("data");
			}
		}
		JsonArray guests = data.getAsJsonArray("guests");
		JsonArray freeCodes = data.getAsJsonArray("free_codes");
		for (JsonElement element : received) {
			apply(element.getAsJsonObject(), guests, freeCodes, data.get("code_prefix").getAsString(), contingent);
		}
		Files.write(dataFile, gson.toJson(data).getBytes(StandardCharsets.UTF_8));

		JsonArray answerGuests = new JsonArray();
		for (JsonElement element : guests) {
			JsonObject guest = element.getAsJsonObject().deepCopy();
			JsonElement guestContingent = guest.remove("contingent");
			if (contingent == null || (guestContingent != null && contingent.equals(guestContingent.getAsString()))) {
				answerGuests.add(guest);
			}
		}
		JsonObject answer = new JsonObject();
		answer.addProperty("success", true);
		answer.addProperty("event_id", data.get("event_id").getAsInt());
		answer.addProperty("event_title", data.get("event_title").getAsString());
		answer.addProperty("message", "");
		answer.add("data", answerGuests);
		answer.add("free_codes", freeCodes);
		return answer;
	}

	/**
	 * A guest with gid 0 is new: it gets the next gid and a code. A gid taken from a free code adds
	 * the guest and takes the code from the pool. Each "cl" entry then sets that field of the guest;
	 * setting it again changes nothing more.
	 */
	private void apply(JsonObject received, JsonArray guests, JsonArray freeCodes, String codePrefix, String contingent) {
		JsonObject changes = received.has("cl") ? received.remove("cl").getAsJsonObject() : new JsonObject();
		int gid = received.get("gid").getAsInt();
		JsonObject guest = gid > 0 ? findGuest(guests, gid) : null;
		if (guest == null) {
			guest = received;
			if (gid == 0) {
				gid = nextGid(guests, freeCodes);
				guest.addProperty("gid", gid);
				guest.addProperty("gbc", codePrefix + "-" + gid);
			}
			for (int i = 0; i < freeCodes.size(); i++) {
				if (freeCodes.get(i).getAsJsonObject().get("codeid").getAsInt() == gid) {
					freeCodes.remove(i);
					break;
				}
			}
			if (contingent != null) {
				guest.addProperty("contingent", contingent);
			}
			guests.add(guest);
		}
		for (String field : changes.keySet()) {
			String value = changes.get(field).getAsString();
			if (NUMBER_FIELDS.contains(field) && value.matches("-?\\d+")) {
				guest.addProperty(field, Integer.parseInt(value));
			} else {
				guest.addProperty(field, value);
			}
		}
	}

	private static JsonObject findGuest(JsonArray guests, int gid) {
		for (JsonElement element : guests) {
			if (element.getAsJsonObject().get("gid").getAsInt() == gid) {
				return element.getAsJsonObject();
			}
		}
		return null;
	}

	private static int nextGid(JsonArray guests, JsonArray freeCodes) {
		int max = 0;
		for (JsonElement element : guests) {
			max = Math.max(max, element.getAsJsonObject().get("gid").getAsInt());
		}
		for (JsonElement element : freeCodes) {
			max = Math.max(max, element.getAsJsonObject().get("codeid").getAsInt());
		}
		return max + 1;
	}

	private static JsonObject refusal(String message) {
		JsonObject answer = new JsonObject();
		answer.addProperty("success", false);
		answer.addProperty("message", message);
		return answer;
	}
}
