package com.telvedex.android.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the profiling server (CommunicationController.HOST): an HTTP server on 127.0.0.1.
 * It reads the request as the client frames it ("cpart", content type, reference id and length as
 * little-endian ints, then UTF-16LE XML MetaDataRequest) and answers a MetaDataResponse with one
 * TrackInfo per requested track, in request order. Every value is computed from the track's own
 * artist and title; a track whose artist is empty or "<unknown>" can't be profiled and comes
 * back without FV.
 */
public class ProfilingServer {

	public static final String PROPERTY = "telvedex.profiling.url";
	private static final int FEATURES = 34;

	private final HttpServer server;

	public ProfilingServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/cutup/cutup.aspx";
	}

	private void handle(HttpExchange exchange) throws IOException {
		byte[] answer;
		int status = 200;
		try {
			answer = respond(readAll(exchange.getRequestBody()));
		} catch (Exception e) {
			answer = e.toString().getBytes(StandardCharsets.UTF_8);
			status = 400;
		}
		exchange.sendResponseHeaders(status, answer.length);
		OutputStream out = exchange.getResponseBody();
		out.write(answer);
		out.close();
	}

	private byte[] respond(byte[] body) throws Exception {
		ByteBuffer frame = ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN);
		byte[] magic = new byte[5];
		frame.get(magic);
		if (!"cpart".equals(new String(magic, StandardCharsets.US_ASCII))) {
			throw new IOException("not a cpart request");
		}
		frame.getInt(); // content type
		frame.getInt(); // reference id
		byte[] xml = new byte[frame.getInt()];
		frame.get(xml);
		String request = new String(xml, StandardCharsets.UTF_16LE);
		// the declaration says UTF-16 without a byte order mark; the text is already decoded
		request = request.replaceFirst("^<\\?xml[^>]*\\?>", "");
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(request.getBytes(StandardCharsets.UTF_8)));

		StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		out.append("<MetaDataResponse Version=\"3\"><TrackInfoList>");
		NodeList tracks = doc.getElementsByTagName("TrackInfo");
		for (int i = 0; i < tracks.getLength(); i++) {
			Element track = (Element) tracks.item(i);
			String artist = text(track, "Artist");
			String title = text(track, "Title");
			out.append("<TrackInfo><TID>").append(id(artist + "\n" + title)).append("</TID>");
			out.append("<AID>").append(id(artist)).append("</AID>");
			out.append("<Artist>").append(escape(artist)).append("</Artist>");
			out.append("<Title>").append(escape(title)).append("</Title>");
			if (!artist.isEmpty() && !artist.equals("<unknown>")) {
				out.append("<FV ProfileVersion=\"1\" FeatureSetVersion=\"1\">").append(vector(artist + "\n" + title)).append("</FV>");
				out.append("<FVA>").append(vector(artist)).append("</FVA>");
			}
			out.append("</TrackInfo>");
		}
		out.append("</TrackInfoList></MetaDataResponse>");
		return out.toString().getBytes(StandardCharsets.UTF_8);
	}

	/** A positive id computed from the text. */
	private static long id(String text) {
		return (fnv(text) & 0x7fffffffL) + 1;
	}

	/** 34 digits from 1 to 7 computed from the text. */
	private static String vector(String text) {
		StringBuilder digits = new StringBuilder();
		long h = fnv(text);
		for (int i = 0; i < FEATURES; i++) {
			h = h * 6364136223846793005L + 1442695040888963407L;
			digits.append(1 + (int) ((h >>> 33) % 7));
		}
		return digits.toString();
	}

	private static long fnv(String text) {
		long h = 0xcbf29ce484222325L;
		for (byte b : text.getBytes(StandardCharsets.UTF_8)) {
			h = (h ^ (b & 0xff)) * 0x100000001b3L;
		}
		return h;
	}

	private static String text(Element parent, String tag) {
		NodeList nodes = parent.getElementsByTagName(tag);
		return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent();
	}

	static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;) {
			bytes.write(buffer, 0, n);
		}
		return bytes.toByteArray();
	}
}
