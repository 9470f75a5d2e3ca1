package com.telvedex.android.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the social service (ShareController.SOCIAL_SERVICE_ADDRESS): an HTTP server on
 * 127.0.0.1. auth.getLoginUrl answers the login address for the provider and client asked for;
 * that address is the sign-in service, not rebuilt here: a plain page whose links lead to the
 * result address /login/done?status=OK or ERROR. status.postPlaylistStatus reads the posted
 * PostPlaylistStatus and answers ok with the status text, or error for an empty status. While
 * set unavailable it answers 503 to everything.
 */
public class SocialServer {

	public static final String PROPERTY = "telvedex.social.url";

	private final HttpServer server;
	private final List<String> posts = new ArrayList<String>();
	private volatile boolean available = true;

	public SocialServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public String url() {
		return base() + "/Social.svc/";
	}

	private String base() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void setAvailable(boolean available) {
		this.available = available;
	}

	/** The PostPlaylistStatus documents received, oldest first. */
	public synchronized List<String> posts() {
		return new ArrayList<String>(posts);
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
		String path = exchange.getRequestURI().getPath();
		String answer;
		String type = "text/xml; charset=utf-8";
		int status = 200;
		if (!available) {
			status = 503;
			answer = "unavailable";
		} else if (path.equals("/login")) {
			type = "text/html";
			answer = "<html><body><p>Sign in to provider " + ProfilingServer.escape(query.get("providerId"))
					+ "</p><a href=\"/login/done?status=OK\">Sign in</a> <a href=\"/login/done?status=ERROR\">Cancel</a></body></html>";
		} else if (path.equals("/login/done")) {
			type = "text/html";
			answer = "<html><body>" + ProfilingServer.escape(query.get("status")) + "</body></html>";
		} else if ("auth.getLoginUrl".equals(query.get("method"))) {
			answer = loginUrl(query.get("providerId"), query.get("clientId"));
		} else if ("status.postPlaylistStatus".equals(query.get("method"))) {
			answer = post(new String(ProfilingServer.readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
		} else {
			status = 404;
			answer = "<SocialResponse status=\"error\"/>";
		}
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private String loginUrl(String provider, String client) {
		if (!"1".equals(provider) && !"2".equals(provider) || client == null || client.isEmpty()) {
			return "<SocialResponse status=\"error\"/>";
		}
		String login = base() + "/login?providerId=" + provider + "&clientId=" + client;
		return "<SocialResponse status=\"ok\"><LoginUrl>" + ProfilingServer.escape(login) + "</LoginUrl><Token>"
				+ Integer.toHexString((provider + ":" + client).hashCode()) + "</Token></SocialResponse>";
	}

	private synchronized String post(String body) {
		posts.add(body);
		String text;
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)));
			NodeList status = doc.getElementsByTagName("Status");
			text = status.getLength() == 0 ? "" : URLDecoder.decode(status.item(0).getTextContent(), "UTF-8");
		} catch (Exception e) {
			text = "";
		}
		if (text.trim().isEmpty()) {
			return "<SocialResponse status=\"error\"/>";
		}
		return "<SocialResponse status=\"ok\"><text>" + ProfilingServer.escape(text) + "</text><MessageId>"
				+ Integer.toHexString(body.hashCode()) + "</MessageId></SocialResponse>";
	}

	private static Map<String, String> query(String raw) throws IOException {
		Map<String, String> values = new HashMap<String, String>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					values.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
		}
		return values;
	}
}
