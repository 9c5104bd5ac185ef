/*
 * Stand-in for the congress's three servers, which cannot be had here. It listens on this machine
 * only (127.0.0.1) and does the work plainly:
 *   /congress/     the congress web server (string server_url): index.php?page=P&lang=L answers the
 *                  page L-P.html, any other path the file of that name; PDFs under pdf/.
 *   /offline/      the offline server (string server_offline_url): each file as it is; the hash list
 *                  resources.json, computed from the folder at each request; and <lang>.gz, the
 *                  folder's <lang>/ files in the package format that CheckResourcesThread unpacks.
 *   /apn-service/  the push registration server (CommonUtilities.SERVER_URL): register and unregister
 *                  take regId, keep the set of registered ids and print each change.
 * Run: java stubs/server/CongressServer.java [port] [offline folder] [web folder ...]
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

/**
 * Serves three URL prefixes from one HttpServer bound to the loopback address, which the
 * constructor starts and stop halts at once. Web and offline requests return a file only when its
 * canonical path lies under the matching root, and web folders are tried in order, the first match
 * winning. Each hash-list entry is the MD5 hex of the bytes that URL would return, so a language
 * folder is hashed over a fresh pack of its files. Push registrations are kept only in the
 * in-memory registered set.
 */
public class CongressServer {
	public static final int PORT = 8713;
	static final String HASH_LIST = "resources.json";

	public final Set<String> registered = Collections.synchronizedSet(new LinkedHashSet<String>());
	private final HttpServer http;
	private final File offline;
	private final File[] web;

	public CongressServer(int port, File offline, File... web) throws IOException {
		this.offline = offline;
		this.web = web;
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/congress/", this::serveWeb);
		http.createContext("/offline/", this::serveOffline);
		http.createContext("/apn-service/", this::servePush);
		http.start();
	}

	public void stop() {
		http.stop(0);
	}

	private void serveWeb(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath().substring("/congress/".length());
		Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
		if (query.containsKey("page") && query.containsKey("lang")) path = query.get("lang") + "-" + query.get("page") + ".html";
		for (File root : web) {
			File file = new File(root, path);
			if (file.isFile() && inside(root, file)) {
				send(exchange, 200, Files.readAllBytes(file.toPath()));
				return;
			}
		}
		send(exchange, 404, new byte[0]);
	}

	private void serveOffline(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath().substring("/offline/".length());
		File file = new File(offline, path);
		if (path.equals(HASH_LIST)) {
			send(exchange, 200, hashList().getBytes(StandardCharsets.UTF_8));
		} else if (isLanguagePackage(path)) {
			send(exchange, 200, pack(new File(offline, path.substring(0, 2))));
		} else if (file.isFile() && inside(offline, file)) {
			send(exchange, 200, Files.readAllBytes(file.toPath()));
		} else {
			send(exchange, 404, new byte[0]);
		}
	}

	private void servePush(HttpExchange exchange) throws IOException {
		String action = exchange.getRequestURI().getPath().substring("/apn-service/".length());
		String body = new String(readAll(exchange), StandardCharsets.UTF_8);
		String id = form(body).get("regId");
		if (!exchange.getRequestMethod().equals("POST") || id == null) {
			send(exchange, 400, new byte[0]);
			return;
		}
		if (action.equals("register")) {
			registered.add(id);
		} else if (action.equals("unregister")) {
			registered.remove(id);
		} else {
			send(exchange, 404, new byte[0]);
			return;
		}
		System.out.println("push stand-in: " + action + " " + id + "; registered now " + registered);
		send(exchange, 200, new byte[0]);
	}

	/** {"resources":[{"url":…,"hash":…}]}: each file of the folder, a language folder as its package. */
	public String hashList() throws IOException {
		List<String> urls = new ArrayList<String>();
		collect(offline, "", urls);
		List<String> entries = new ArrayList<String>();
		for (String url : urls) {
			byte[] data = isLanguagePackage(url) ? pack(new File(offline, url.substring(0, 2))) : Files.readAllBytes(new File(offline, url).toPath());
			entries.add("{\"url\":\"" + url + "\",\"hash\":\"" + md5(data) + "\"}");
		}
		return "{\"resources\":[" + String.join(",", entries) + "]}";
	}

	private void collect(File dir, String prefix, List<String> urls) {
		String[] names = dir.list();
		Arrays.sort(names);
		for (String name : names) {
			File file = new File(dir, name);
			if (prefix.isEmpty() && file.isDirectory() && name.length() == 2) urls.add(name + ".gz");
			else if (file.isDirectory()) collect(file, prefix + name + "/", urls);
			else if (!(prefix + name).equals(HASH_LIST)) urls.add(prefix + name);
		}
	}

	private boolean isLanguagePackage(String url) {
		return url.length() == 5 && url.endsWith(".gz") && new File(offline, url.substring(0, 2)).isDirectory();
	}

	/** gzip of "<<< package <<<[start:NAME]>>>>>>" data "<<< package <<<[end]>>>>>>" for each file. */
	static byte[] pack(File languageDir) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		GZIPOutputStream gzip = new GZIPOutputStream(bytes);
		String[] names = languageDir.list();
		Arrays.sort(names);
		for (String name : names) {
			File file = new File(languageDir, name);
			if (!file.isFile()) continue;
			gzip.write(("<<< package <<<[start:" + name + "]>>>>>>").getBytes(StandardCharsets.UTF_8));
			gzip.write(Files.readAllBytes(file.toPath()));
			gzip.write("<<< package <<<[end]>>>>>>".getBytes(StandardCharsets.UTF_8));
		}
		gzip.close();
		return bytes.toByteArray();
	}

	private static String md5(byte[] data) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(data)) hex.append(String.format("%02x", b));
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static boolean inside(File root, File file) throws IOException {
		return file.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator);
	}

	private static Map<String, String> form(String text) throws IOException {
		Map<String, String> values = new LinkedHashMap<String, String>();
		if (text == null) return values;
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) values.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return values;
	}

	private static byte[] readAll(HttpExchange exchange) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = exchange.getRequestBody().read(buffer)) > 0) out.write(buffer, 0, n);
		return out.toByteArray();
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		String path = exchange.getRequestURI().getPath();
		exchange.getResponseHeaders().set("Content-Type", path.endsWith(".pdf") ? "application/pdf"
				: path.endsWith(".json") ? "application/json" : path.endsWith(".gz") ? "application/gzip" : "text/html; charset=utf-8");
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
		File offline = new File(args.length > 1 ? args[1] : "assets/files");
		File[] web = { new File("stubs/server/site"), new File("assets/files") };
		if (args.length > 2) {
			web = new File[args.length - 2];
			for (int i = 2; i < args.length; i++) web[i - 2] = new File(args[i]);
		}
		new CongressServer(port, offline, web);
		System.out.println("stand-in servers on http://127.0.0.1:" + port + "/ (congress, offline, apn-service)");
	}
}
