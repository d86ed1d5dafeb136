// A small working replacement of the app's HTTP server (the one behind GenApiHashUrl.Http_Post),
// for tests and the start command on this machine. It keeps its data in memory, seeded from the
// JSON files beside it (each holds some top-level keys of the data), and serves the placeholder
// picture and voice clip beside them, which the seeded addresses name.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Backend {

	/** One call: its answer's data, or a Fail. */
	public interface Call {
		Object handle(JSONObject request) throws Exception;
	}

	/** An answer with a code other than 1. */
	public static class Fail extends Exception {
		final int code;

		public Fail(int code, String msg) {
			super(msg);
			this.code = code;
		}
	}

	/** A success that carries a message for the user. */
	public static class Msg {
		final String msg;

		public Msg(String msg) {
			this.msg = msg;
		}
	}

	private static Backend running;

	/** Everything the server knows; tests may read and change it. */
	public JSONObject data;
	private final Map<String, Call> calls = new HashMap<String, Call>();
	private final Map<String, byte[]> files = new HashMap<String, byte[]>();
	private HttpServer server;
	private int port;
	/** Where the host settings point: this server's /files/. */
	private String host;

	/**
	 * Starts the server on 127.0.0.1 once per JVM, with fresh data from the seeds, and points
	 * the app at it (calviren.apiUrl). The first start makes the chat accounts of the stored
	 * users that are missing; the seeds are the same at each start.
	 */
	public static synchronized Backend start() throws Exception {
		boolean first = running == null;
		if (first) {
			running = new Backend();
			running.listen(0);
			String url = "http://127.0.0.1:" + running.server.getAddress().getPort();
			running.host = url + "/files/";
			System.setProperty("calviren.apiUrl", url);
			System.setProperty("calviren.imageHost", running.host);
			System.setProperty("calviren.fileHost", running.host);
		} else if (running.server == null) {
			running.listen(running.port);
		}
		running.data = seeds(running.host);
		if (first) {
			Accounts.createChatAccounts(running.where("users", null, null));
		}
		return running;
	}

	/** The seeds name the app's default hosts (images.cdn.example, files.cdn.example): they get host instead. */
	private static JSONObject seeds(String host) throws Exception {
		JSONObject data = new JSONObject();
		try (DirectoryStream<Path> seeds = Files.newDirectoryStream(Paths.get("stubs/server/backend"), "*.json")) {
			for (Path seed : seeds) {
				JSONObject part = new JSONObject(new String(Files.readAllBytes(seed), "UTF-8")
						.replace("http://images.cdn.example/", host).replace("http://files.cdn.example/", host));
				for (Iterator<String> keys = part.keys(); keys.hasNext();) {
					String key = keys.next();
					data.put(key, part.get(key));
				}
			}
		}
		return data;
	}

	/** Takes the server off the network; start() brings it back on the same port. */
	public static synchronized void stop() {
		running.server.stop(0);
		running.server = null;
	}

	Backend() throws Exception {
		for (String name : new String[] { "placeholder.png", "voice.wav" }) {
			files.put(name, Files.readAllBytes(Paths.get("stubs/server/backend", name)));
		}
		calls.put("checkUpdate", r -> data.getJSONObject("version"));
		Accounts.register(this);
		Teachers.register(this);
		Square.register(this);
		Topics.register(this);
		Guest.register(this);
	}

	void on(String method, Call call) {
		calls.put(method, call);
	}

	private void listen(int port) throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		this.port = server.getAddress().getPort();
		server.createContext("/", this::serve);
		server.start();
	}

	private void serve(HttpExchange exchange) {
		try {
			String path = exchange.getRequestURI().getPath().substring(1);
			byte[] body = readAll(exchange.getRequestBody());
			String answer;
			int status = 200;
			if (path.equals("upload")) {
				answer = upload(exchange.getRequestURI().getQuery(), body);
			} else if (path.startsWith("files/") && files.containsKey(path.substring(6))) {
				send(exchange, 200, files.get(path.substring(6)));
				return;
			} else if (calls.containsKey(path)) {
				answer = answer(calls.get(path), body);
			} else {
				status = 404;
				answer = "";
			}
			send(exchange, status, answer.getBytes("UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
			try {
				send(exchange, 500, new byte[0]);
			} catch (Exception ignored) {
			}
		}
	}

	private String answer(Call call, byte[] body) throws Exception {
		String form = new String(body, "UTF-8");
		String json = "{}";
		for (String pair : form.split("&")) {
			if (pair.startsWith("jsonObject=")) {
				json = URLDecoder.decode(pair.substring("jsonObject=".length()), "UTF-8");
			}
		}
		JSONObject response = new JSONObject();
		try {
			Object result = call.handle(new JSONObject(json));
			response.put("code", 1).put("msg", result instanceof Msg ? ((Msg) result).msg : "");
			if (result != null && !(result instanceof Msg)) {
				response.put("data", result);
			}
		} catch (Fail fail) {
			response.put("code", fail.code).put("msg", fail.getMessage());
		}
		return response.toString();
	}

	/** Keeps the uploaded bytes; answers the path under which they are kept. */
	private synchronized String upload(String query, byte[] body) throws Exception {
		String name = (query != null && query.endsWith("1") ? "voice" : "image") + files.size();
		files.put(name, body);
		return new JSONObject().put("path", name).toString();
	}

	/** The bytes of an upload, by the path it was given. */
	public synchronized byte[] file(String path) {
		return files.get(path);
	}

	private static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int len; (len = in.read(buf)) != -1;) {
			out.write(buf, 0, len);
		}
		return out.toByteArray();
	}

	private static void send(HttpExchange exchange, int status, byte[] bytes) throws Exception {
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	/** The list under key, made if missing. */
	JSONArray list(String key) throws Exception {
		if (!data.has(key)) {
			data.put(key, new JSONArray());
		}
		return data.getJSONArray(key);
	}

	/** The rows under key whose field holds value (all rows when field is null). */
	List<JSONObject> where(String key, String field, String value) throws Exception {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		JSONArray list = list(key);
		for (int i = 0; i < list.length(); i++) {
			if (field == null || list.getJSONObject(i).optString(field).equals(value)) {
				rows.add(list.getJSONObject(i));
			}
		}
		return rows;
	}

	/** The first row under key whose field holds value, or null. */
	JSONObject one(String key, String field, String value) throws Exception {
		List<JSONObject> rows = where(key, field, value);
		return rows.isEmpty() ? null : rows.get(0);
	}

	/** Takes the row out of the list under key. */
	void remove(String key, JSONObject row) throws Exception {
		JSONArray list = list(key);
		for (int i = 0; i < list.length(); i++) {
			if (list.get(i) == row) {
				list.remove(i);
				return;
			}
		}
	}

	/** The rows from the request's sindex (inclusive) to its eindex (exclusive). */
	static JSONArray page(List<JSONObject> rows, JSONObject r) {
		JSONArray page = new JSONArray();
		for (int i = Math.max(0, r.optInt("sindex")); i < Math.min(rows.size(), r.optInt("eindex")); i++) {
			page.put(rows.get(i));
		}
		return page;
	}

	/** A new object with the given keys of from. */
	static JSONObject copy(JSONObject from, String... keys) throws Exception {
		JSONObject to = new JSONObject();
		for (String key : keys) {
			to.put(key, from.opt(key));
		}
		return to;
	}

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
	}
}
