/*
 * Talks to the profiling server: it checks reachability and sends a batch of tracks for profiling.
 * performSyncRequest drives the sync path: composeRequest builds XML from device settings and the
 * track list, postProfilingRequest wraps it in a binary frame and POSTs it, and
 * parseProfilingResponse feeds the reply to a SAX handler, which it returns. Each stage catches
 * its own failures, so a failed sync returns a handler holding whatever was parsed, possibly
 * nothing, rather than throwing. The enum keeps no mutable state.
 */
package com.telvedex.android.api;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.util.Xml;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xmlpull.v1.XmlSerializer;

public enum CommunicationController {
	INSTANCE;

	private final static String LOG_TAG = CommunicationController.class
			.getSimpleName();

	/**
	 * The endpoint comes from the telvedex.profiling.url system property when it is set, otherwise
	 * from the built-in default; both the probe and the POST use it.
	 */
	private final static String HOST = System.getProperty("telvedex.profiling.url", "https://api.profiling.example/cutup/cutup.aspx");

	/**
	 * Asks ConnectivityManager for the active network. Any exception, such as having no active
	 * network info, is logged and the result stays false.
	 */
	public boolean hasInternetConnectivity(Context context){
		boolean result = false;
		try {
			ConnectivityManager connectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
			result = netInfo.isConnectedOrConnecting();
		} catch (Exception e) {
			Log.d(LOG_TAG,e.toString());
		}
		return result;
	}
	
	/**
	 * Probes the endpoint itself and returns true only when the connection gets HTTP 200 within
	 * the 30-second connect timeout; every exception leaves it false. It does network I/O, so
	 * Android forbids calling it on the main thread.
	 */
	boolean hasConnectivity() {
		boolean connectivity = false;
		try {
			URL url = new URL(HOST);
			HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
			urlc.setRequestProperty("User-Agent", "Android Application:1.0");
			urlc.setRequestProperty("Connection", "close");
			urlc.setConnectTimeout(30 * 1000);
			urlc.connect();
			connectivity = (urlc.getResponseCode() == 200);
		} catch (MalformedURLException e) {
		} catch (IOException e) {
		} catch (Exception e) {
		}	
		return connectivity;
	}

	/**
	 * If the POST fails or gets a non-200 status, the fresh handler from the first line is
	 * returned without parsing anything.
	 */
	ProfilingMetaDataXMLHandler performSyncRequest(List<PersistantTrack> ListOfTracks, int totalTracks, int profilingTracks, String sessionID) {
		ProfilingMetaDataXMLHandler xmlHandler = new ProfilingMetaDataXMLHandler();
		String xmlRequest = composeRequest(ListOfTracks, totalTracks, profilingTracks, sessionID);
		InputStream response = postProfilingRequest(xmlRequest);
		if (response != null) {
			xmlHandler = parseProfilingResponse(response);
		}
		return xmlHandler;
	}

	/**
	 * Any exception during serialization is printed and the method returns the empty string, since
	 * xmlRequest is only assigned after endDocument succeeds.
	 */
	private String composeRequest(List<PersistantTrack> ListOfTracks, int totalTracks, int profilingTracks, String sessionID) {
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		String xmlRequest = "";
		try {
			serializer.setOutput(writer);
			// The prolog declares UTF-16; postProfilingRequest later encodes the whole string as
			// UTF-16LE bytes.
			serializer.startDocument("UTF-16", true);
			serializer.startTag("", "MetaDataRequest");
			serializer.attribute("", "version", "3");

			serializer.startTag("", "DemuxFrame");
			serializer.text(SettingsController.INSTANCE.getClientID());
			serializer.endTag("", "DemuxFrame");

			serializer.startTag("", "SessionFrame");
			serializer.text(sessionID);
			serializer.endTag("", "SessionFrame");

			serializer.startTag("", "ClientBranch");
			serializer.text("300");
			serializer.endTag("", "ClientBranch");

			// MutexFormat encloses PlaylistDJDataCollection, which holds the Tracks counts,
			// Timezone and SysInfo blocks; both close before TrackInfoList opens as their sibling.
			serializer.startTag("", "MutexFormat");

			serializer.startTag("", "PlaylistDJDataCollection");

			serializer.startTag("", "Tracks");
			serializer.startTag("", "Profiling");
			serializer.text(String.valueOf(profilingTracks));
			serializer.endTag("", "Profiling");
			serializer.startTag("", "Total");
			serializer.text(String.valueOf(totalTracks));
			serializer.endTag("", "Total");
			serializer.endTag("", "Tracks");

			serializer.startTag("", "Timezone");
			serializer.startTag("", "TZID");
			serializer.text(SettingsController.INSTANCE.getTimeZoneID());
			serializer.endTag("", "TZID");
			serializer.startTag("", "TZName");
			serializer.text(SettingsController.INSTANCE.getTimeZoneName());
			serializer.endTag("", "TZName");
			serializer.endTag("", "Timezone");

			serializer.startTag("", "SysInfo");
			serializer.startTag("", "SwVersion");
			serializer.text(SettingsController.INSTANCE.getOSVersion());
			serializer.endTag("", "SwVersion");

			serializer.startTag("", "NetworkMode");
			serializer.text(SettingsController.INSTANCE.getNetworkType());
			serializer.endTag("", "NetworkMode");

			serializer.startTag("", "AppLocalization");
			serializer.text(SettingsController.INSTANCE.getAppLocalization());
			serializer.endTag("", "AppLocalization");

			serializer.startTag("", "HWModel");
			serializer.text(SettingsController.INSTANCE.getHWModel());
			serializer.endTag("", "HWModel");

			serializer.startTag("", "MCC");
			serializer.text(SettingsController.INSTANCE.getMCC());
			serializer.endTag("", "MCC");



			serializer.startTag("", "AppVersion");
			serializer.text(SettingsController.INSTANCE.getAppVersion());
			serializer.endTag("", "AppVersion");

			serializer.startTag("", "BuildVersion");
			serializer.text(SettingsController.INSTANCE.getBuildVersion());
			serializer.endTag("", "BuildVersion");

			serializer.endTag("", "SysInfo");

			serializer.endTag("", "PlaylistDJDataCollection");

			serializer.endTag("", "MutexFormat");

			serializer.startTag("", "TrackInfoList");
			// IDs are the zero-based positions of the tracks in ListOfTracks: the first track gets
			// 0 and the third gets 2.
			int id = 0;
			for (PersistantTrack track : ListOfTracks) {
				serializer.startTag("", "TrackInfo");

				serializer.startTag("", "ID");
				serializer.text("" + id);
				serializer.endTag("", "ID");

				serializer.startTag("", "Filename");
				serializer.text(track.getFilepath());
				serializer.endTag("", "Filename");

				serializer.startTag("", "Artist");
				serializer.text(track.getArtist());
				serializer.endTag("", "Artist");

				serializer.startTag("", "Title");
				serializer.text(track.getTitle());
				serializer.endTag("", "Title");

				serializer.startTag("", "Album");
				serializer.text(track.getAlbum());
				serializer.endTag("", "Album");

				serializer.startTag("", "Duration");
				serializer.text(track.getDuration());
				serializer.endTag("", "Duration");

				serializer.endTag("", "TrackInfo");
				id++;
			}
			serializer.endTag("", "TrackInfoList");

			serializer.endTag("", "MetaDataRequest");
			serializer.endDocument();
			xmlRequest = writer.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return xmlRequest;
	}

	/**
	 * Returns the response, read into memory, only on HTTP 200, otherwise null; the client is shut
	 * down before returning. Both timeouts are 10 seconds.
	 */
	private InputStream postProfilingRequest(String xmlRequest) {
		// Frame layout is 17 header bytes followed by the payload: the 5 ASCII bytes of "cpart", a
		// 4-byte content type of 0, a 4-byte reference ID of 0, the payload length in bytes, then
		// the XML as UTF-16LE. All ints are little-endian via convertIntToByte. For a
		// 100-character request of 2-byte chars, the payload is 200 bytes and data is 217 bytes
		// long.
		HttpParams httpParameters = new BasicHttpParams();
		int timeoutConnection = 10000;
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		int timeoutSocket = 10000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		HttpClient httpclient = new DefaultHttpClient(httpParameters);
		// Disables Expect: 100-continue, so the body is sent with the headers instead of waiting
		// for an interim server reply.
		httpclient.getParams().setBooleanParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);
		HttpPost httppost = new HttpPost(HOST);
		HttpResponse serverResponse = null;
		InputStream instream = null;
		try {
			byte[] cpart = { (byte) 'c', (byte) 'p', (byte) 'a', (byte) 'r', (byte) 't' };
			byte[] contentType = convertIntToByte(0);
			byte[] refID = convertIntToByte(0);
			// dataLength counts bytes, not characters, so it must be taken from xmlData after
			// encoding.
			byte[] xmlData = xmlRequest.getBytes("UTF-16LE");
			byte[] dataLength = convertIntToByte(xmlData.length);
			byte[] data = new byte[cpart.length + xmlData.length+ contentType.length + refID.length + dataLength.length];
			int pointer = 0;
			System.arraycopy(cpart, 0, data, 0, cpart.length);
			pointer += cpart.length;
			System.arraycopy(contentType, 0, data, pointer,
					contentType.length);
			pointer += contentType.length;
			System.arraycopy(refID, 0, data, pointer, refID.length);
			pointer += refID.length;
			System.arraycopy(dataLength, 0, data, pointer, dataLength.length);
			pointer += dataLength.length;
			System.arraycopy(xmlData, 0, data, pointer, xmlData.length);

			HttpEntity bae = new ByteArrayEntity(data);
			httppost.setEntity(bae);
			httppost.addHeader("Content-Type", "application/octet-stream");

			serverResponse = httpclient.execute(httppost);
			
			int statusCode = serverResponse.getStatusLine().getStatusCode();
			if(statusCode == 200){
				// Buffers the whole body in memory, so the returned stream stays readable after
				// the connection manager is shut down below.
				instream = new ByteArrayInputStream(EntityUtils.toByteArray(serverResponse.getEntity()));
			}
		} catch (UnsupportedEncodingException e) {
			Log.v("UnsupportedEncodingException ", e.getMessage());
		} catch (ClientProtocolException e) {
			Log.v("ClientProtocolException ", e.getMessage());
		} catch (IOException e) {
			Log.v("IOException ", e.getMessage());
		}
		// Runs after the try on every caught-exception path, releasing the client's connections.
		httpclient.getConnectionManager().shutdown();
		return instream;
	}

	/**
	 * Encodes value as 4 bytes, least significant first. Each left shift moves the wanted byte to
	 * the top, the arithmetic right shift by 24 brings it to the bottom, and the byte cast keeps
	 * the low 8 bits. For example, 0x01020304 gives {0x04, 0x03, 0x02, 0x01}, and 258 gives {0x02,
	 * 0x01, 0x00, 0x00}.
	 */
	private byte[] convertIntToByte(int value) {
		byte[] bytes = new byte[4];

		bytes[3] = (byte) (value >> 24);
		bytes[2] = (byte) ((value << 8) >> 24);
		bytes[1] = (byte) ((value << 16) >> 24);
		bytes[0] = (byte) ((value << 24) >> 24);

		return bytes;
	}

	/**
	 * Reads the stream to its end in 1 KB chunks and decodes the bytes with the platform default
	 * charset. On IOException it returns an empty string and drops what was read.
	 */
	public String readAll(InputStream inputStream) {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		try {
			for (int n; (n = inputStream.read(buf)) >= 0;) {
				bout.write(buf, 0, n);
			}
			byte[] b = bout.toByteArray();

			return new String(b);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return "";
	}


	/**
	 * Parses into a new handler with a namespace-aware SAX reader. On any error the handler is
	 * still returned, holding whatever it collected before the failure.
	 */
	private ProfilingMetaDataXMLHandler parseProfilingResponse(InputStream response) {
		ProfilingMetaDataXMLHandler xmlHandler = new ProfilingMetaDataXMLHandler();
		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			try {
				// Turns off external entity resolution where the parser supports it, so the
				// response cannot pull in outside files or URLs; if the features are unsupported,
				// the error is ignored.
				xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (SAXException e) {
				// parser does not support these features
			}
			xr.setContentHandler(xmlHandler);
			xr.parse(new InputSource(response));
		} catch (Exception e) {
			Log.d(LOG_TAG,e.toString());
		}
		return xmlHandler;
	}

	private String convertStreamToString(InputStream in) throws IOException {

		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		StringBuilder sb = new StringBuilder();
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		String str = sb.toString();
		byte[] bytes = str.getBytes();
		str = new String(bytes, "UTF16LE");
		return str;
	}
}
