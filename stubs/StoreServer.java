/*
 * 替身：应用商店设备服务（http://store.example/servlet/deviceEntry）的本地替身。
 * 真实服务器在此无法访问；本服务按目录文件回答 VersionChecker 的两个请求，
 * deviceLogin 开启会话，listAppByPackageNames 在会话内查询应用。
 * 单独运行：java stubs/StoreServer.java [目录文件]（监听 127.0.0.1:80，需 root）。
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class StoreServer {

	/**
	 * 服务路径，会话以 ;jsessionid= 附在其后
	 */
	private static final String PATH = "/servlet/deviceEntry";

	private static final String SESSION = ";jsessionid=";

	/**
	 * 返回码：0 成功，1 请求错误，2 会话无效，3 未知 Action
	 */
	private static final int OK = 0;
	private static final int BAD_REQUEST = 1;
	private static final int BAD_SESSION = 2;
	private static final int UNKNOWN_ACTION = 3;

	/**
	 * 包名到应用条目（已拼好的 XML）
	 */
	private final Map<String, String> catalogue = new HashMap<>();

	private final Set<String> sessions = ConcurrentHashMap.newKeySet();

	public static void main(String[] args) throws IOException {
		Path file = Paths.get(args.length > 0 ? args[0] : "stubs/catalogue.txt");
		start(file, 80);
		System.out.println("StoreServer on 127.0.0.1:80, catalogue " + file);
	}

	/**
	 * 读入目录并在 127.0.0.1 的端口上启动服务
	 */
	public static HttpServer start(Path file, int port) throws IOException {
		StoreServer store = new StoreServer();
		for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
			String[] f = line.trim().split("\\s+");
			if (f.length < 5 || f[0].startsWith("#")) {
				continue;
			}
			store.catalogue.put(f[0], "<app><packageName>" + f[0] + "</packageName><appUuid>" + f[1]
					+ "</appUuid><versionName>" + f[2] + "</versionName><versionCode>" + f[3]
					+ "</versionCode><size>" + f[4] + "</size></app>");
		}
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext(PATH, store::handle);
		server.start();
		return server;
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getRawPath();
		if (!"POST".equals(exchange.getRequestMethod())
				|| !(path.equals(PATH) || path.startsWith(PATH + SESSION))) {
			reply(exchange, 404, "");
			return;
		}
		String body;
		try {
			body = answer(exchange.getRequestHeaders().getFirst("Action"), path,
					DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(exchange.getRequestBody()));
		} catch (Exception e) {
			body = value(BAD_REQUEST);
		}
		reply(exchange, 200, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><response>" + body + "</response>");
	}

	/**
	 * 按 Action 回答，返回 response 元素的内容
	 */
	private String answer(String action, String path, Document request) {
		if ("deviceLogin".equals(action)) {
			if (text(request, "deviceSn").isEmpty()) {
				return value(BAD_REQUEST);
			}
			String id = UUID.randomUUID().toString().replace("-", "");
			sessions.add(id);
			return value(OK) + "<sessionId>" + id + "</sessionId>";
		}
		if ("listAppByPackageNames".equals(action)) {
			int at = path.indexOf(SESSION);
			if (at < 0 || !sessions.contains(path.substring(at + SESSION.length()))) {
				return value(BAD_SESSION);
			}
			StringBuilder apps = new StringBuilder(value(OK) + "<appList>");
			NodeList names = request.getElementsByTagName("packageName");
			for (int i = 0; i < names.getLength(); i++) {
				String app = catalogue.get(names.item(i).getTextContent().trim());
				if (app != null) {
					apps.append(app);
				}
			}
			return apps.append("</appList>").toString();
		}
		return value(UNKNOWN_ACTION);
	}

	/**
	 * 返回码元素
	 */
	private static String value(int code) {
		return "<value>" + code + "</value>";
	}

	/**
	 * 第一个同名元素的文本，没有时为空串
	 */
	private static String text(Document doc, String name) {
		NodeList nodes = doc.getElementsByTagName(name);
		return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent().trim();
	}

	private static void reply(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/xml; charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
