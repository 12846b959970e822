/*
 * Stand-in for the server that the agent registers with (the one that "server.base.url" names).
 * That server commands other machines and can't be had here, so this small program answers only
 * the calls that the agent makes, keeps its agents and jobs in memory, and listens on 127.0.0.1.
 * It is not a rebuild of that server.
 *
 * Run with no build step: java stubs/StandInServer.java PORT KEY [UPLOAD_FOLDER]
 * Queue a job, as the server's user would:
 *   curl -X POST -H "Authorization: Basic KEY" "http://127.0.0.1:PORT/job?agentUUID=...&taskId=1&resultPath=..."
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInServer {

	static final String PREFIX = "/rest/zapi/latest";
	static String key;
	static Path uploadFolder;
	/** Registered agents: agentUUID to agentName. */
	static final Map<String, String> agents = new HashMap<>();
	/** Queued jobs by taskId, each with agentUUID, taskId, resultPath, fileUploaded and errorMessage. */
	static final Map<Long, Map<String, Object>> jobs = new LinkedHashMap<>();

	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args[0]);
		key = args[1];
		uploadFolder = Files.createDirectories(Paths.get(args.length > 2 ? args[2] : "uploads"));
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", StandInServer::handle);
		server.start();
		System.out.println("Stand-in server listening on http://127.0.0.1:" + port + ", uploads go to " + uploadFolder.toAbsolutePath());
	}

	static synchronized void handle(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getPath();
		byte[] body = exchange.getRequestBody().readAllBytes();
		Map<String, Object> answer = new LinkedHashMap<>();
		int status;
		String note;
		try {
			if (!("Basic " + key).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
				status = 401;
				note = "authentication failed";
			} else if (method.equals("POST") && path.equals("/job")) {
				Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
				Map<String, Object> job = new LinkedHashMap<>();
				job.put("taskId", Long.parseLong(query.get("taskId")));
				job.put("resultPath", query.get("resultPath"));
				job.put("fileUploaded", false);
				job.put("agentUUID", query.get("agentUUID"));
				jobs.put((Long) job.get("taskId"), job);
				answer.putAll(job);
				status = 200;
				note = "queued task " + job.get("taskId") + " for agent " + job.get("agentUUID") + ": " + job.get("resultPath");
			} else if (!path.startsWith(PREFIX + "/")) {
				status = 404;
				note = "unknown path";
			} else {
				String[] parts = path.substring(PREFIX.length() + 1).split("/");
				String call = method + " " + parts[0] + "/" + (parts.length > 1 ? parts[1] : "");
				String last = parts[parts.length - 1];
				Map<String, Object> task = last.matches("\\d+") ? jobs.get(Long.valueOf(last)) : null;
				if (call.equals("POST agent/register")) {
					Map<String, String> agent = flatJson(new String(body, StandardCharsets.UTF_8));
					String uuid = agent.get("agentUUID");
					String name = agent.get("agentName");
					boolean taken = agents.containsValue(name) && !name.equals(agents.get(uuid));
					status = taken ? 400 : 200;
					if (taken) {
						note = "an agent named \"" + name + "\" is registered already";
					} else {
						agents.put(uuid, name);
						answer.putAll(agent);
						note = "registered agent \"" + name + "\" (" + uuid + ") at " + agent.get("agentURL");
					}
				} else if (call.equals("DELETE agent/deletebyUUID") && parts.length == 3) {
					String name = agents.remove(last);
					status = name == null ? 404 : 200;
					note = name == null ? "no agent " + last : "deregistered agent \"" + name + "\" (" + last + ")";
				} else if (call.equals("GET agent/ping")) {
					answer.put("status", "active");
					status = 200;
					note = "pong";
				} else if (call.equals("GET automation/job") && parts.length == 4 && parts[2].equals("byuuid")) {
					for (Map<String, Object> job : jobs.values()) {
						if (last.equals(job.get("agentUUID"))) {
							Map<String, Object> entry = new LinkedHashMap<>(job);
							entry.remove("agentUUID");
							entry.remove("errorMessage");
							answer.put(String.valueOf(job.get("taskId")), entry);
						}
					}
					status = 200;
					note = answer.size() + " job(s) of agent " + last;
				} else if (call.equals("POST automation/upload") && parts.length == 3 && task != null) {
					String type = exchange.getRequestHeaders().getFirst("Content-Type");
					byte[] file = filePart(body, type == null ? "" : type);
					if (file == null) {
						status = 400;
						note = "no part named \"file\"";
					} else {
						Path saved = Files.write(uploadFolder.resolve("task-" + last), file);
						task.put("fileUploaded", true);
						answer.put("taskId", task.get("taskId"));
						answer.put("fileUploaded", true);
						status = 200;
						note = "saved the file of task " + last + " to " + saved + " (" + file.length + " bytes)";
					}
				} else if (call.equals("POST automation/upload") && parts.length == 4 && parts[2].equals("fail") && task != null) {
					String message = query(exchange.getRequestURI().getRawQuery()).get("errorMessage");
					task.put("errorMessage", message);
					answer.put("taskId", task.get("taskId"));
					answer.put("errorMessage", message);
					status = 200;
					note = "task " + last + " failed: " + message;
				} else {
					status = 404;
					note = "unknown call or task";
				}
			}
		} catch (RuntimeException e) {
			status = 400;
			note = "bad request: " + e;
		}
		if (status != 200) {
			answer.put("error", note);
		}
		System.out.println(method + " " + exchange.getRequestURI() + " -> " + status + ": " + note);
		byte[] out = toJson(answer).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, out.length);
		try (OutputStream stream = exchange.getResponseBody()) {
			stream.write(out);
		}
	}

	static Map<String, String> query(String rawQuery) throws IOException {
		Map<String, String> values = new HashMap<>();
		for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				values.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return values;
	}

	/** Reads the string members of a JSON object without nesting, which is all the agent sends. */
	static Map<String, String> flatJson(String json) {
		Map<String, String> values = new HashMap<>();
		Matcher m = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
		while (m.find()) {
			values.put(m.group(1), m.group(2).replace("\\/", "/").replace("\\\"", "\"").replace("\\\\", "\\"));
		}
		return values;
	}

	/** Returns the bytes of the multipart part named "file", or null when there is none. */
	static byte[] filePart(byte[] body, String contentType) {
		Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType);
		if (!boundary.find()) {
			return null;
		}
		// ISO-8859-1 maps each byte to one char, so offsets in the text are offsets in the bytes.
		String text = new String(body, StandardCharsets.ISO_8859_1);
		String delimiter = "--" + boundary.group(1);
		for (int start = text.indexOf(delimiter); start >= 0;) {
			int next = text.indexOf("\r\n" + delimiter, start + delimiter.length());
			int headersEnd = text.indexOf("\r\n\r\n", start);
			if (next < 0 || headersEnd < 0 || headersEnd > next) {
				return null;
			}
			if (text.substring(start, headersEnd).matches("(?s).*name=\"file\".*")) {
				return text.substring(headersEnd + 4, next).getBytes(StandardCharsets.ISO_8859_1);
			}
			start = next + 2;
		}
		return null;
	}

	static String toJson(Object value) {
		if (value instanceof Map) {
			StringBuilder json = new StringBuilder("{");
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
				json.append(json.length() > 1 ? "," : "").append(toJson(String.valueOf(entry.getKey()))).append(':')
						.append(toJson(entry.getValue()));
			}
			return json.append('}').toString();
		}
		if (value instanceof String) {
			return "\"" + ((String) value).replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
		}
		return String.valueOf(value);
	}
}
