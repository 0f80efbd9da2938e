/*
 * Stand-in for the quiz's web server, which is not rebuilt here: a plain HTTP server on this
 * machine that tests start on a port of their choosing (0 for any).
 * - method=addresult keeps the submitted result (keyvalue, username, points, seconds), one per
 *   keyvalue, and answers a RESULTS section with every kept result, then RESULTS_GET_INTERVAL.
 * - method=getdelta answers the text file it was given (CATEGORY and QUIZ sections).
 * - any other path serves the file of that name from the text file's folder (the images).
 */
package quizserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class QuizWebServer {

	/** The kept results, a global_id;keyvalue;username;points;seconds;modified_on line per keyvalue. */
	public final Map<String, String> results = new LinkedHashMap<String, String>();

	/** What the RESULTS_GET_INTERVAL section answers. */
	public String resultsGetInterval = "1";

	final File deltaFile;
	HttpServer server;

	public QuizWebServer(File deltaFile) {
		this.deltaFile = deltaFile;
	}

	/** Starts listening on 127.0.0.1 and returns the port. */
	public int start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	void handle(HttpExchange exchange) throws IOException {
		Map<String, String> query = new HashMap<String, String>();
		String rawQuery = exchange.getRequestURI().getRawQuery();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				String[] kv = pair.split("=", 2);
				query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
			}
		}
		int status = 200;
		byte[] body;
		if ("addresult".equals(query.get("method"))) {
			body = addResult(query).getBytes(StandardCharsets.UTF_8);
		} else if ("getdelta".equals(query.get("method"))) {
			body = Files.readAllBytes(deltaFile.toPath());
		} else {
			File file = new File(deltaFile.getParentFile(), new File(exchange.getRequestURI().getPath()).getName());
			if (file.isFile()) {
				body = Files.readAllBytes(file.toPath());
			} else {
				status = 404;
				body = new byte[0];
			}
		}
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	synchronized String addResult(Map<String, String> query) {
		String key = query.get("keyvalue");
		String line = key + ";" + query.get("username") + ";" + query.get("points") + ";"
				+ query.get("seconds") + ";" + new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
		String kept = results.get(key);
		String globalId = kept != null ? kept.substring(0, kept.indexOf(';')) : String.valueOf(results.size() + 1);
		results.put(key, globalId + ";" + line);
		StringBuilder answer = new StringBuilder("RESULTS\n");
		for (String result : results.values()) {
			answer.append(result).append('\n');
		}
		return answer.append("RESULTS_GET_INTERVAL\n").append(resultsGetInterval).append('\n').toString();
	}
}
