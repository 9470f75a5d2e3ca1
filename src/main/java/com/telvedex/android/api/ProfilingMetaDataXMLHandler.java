/*
 * SAX handler that turns a metadata response into a list of TrackInfo objects and a SessionInfo
 * holding the response version and an optional user message. Element starts create objects and
 * read attributes. Text gathered by characters() is used when the element ends, and the buffer is
 * then cleared so the next element starts empty. The in_user_message and in_link flags track
 * nesting, so that Title, ButtonText and Url go to the user message rather than to the current
 * track. The getters are meant to be read once parsing has finished.
 */
package com.telvedex.android.api;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Concrete XML parser class, which is used internally to create the
 * correct model representations based on the xml response.
 * 
 */
class ProfilingMetaDataXMLHandler extends DefaultHandler {

	private static final String LOG_TAG = "ProfilingMetaDataXMLHandler";

	/**
	 * Filled in document order, one entry per TrackInfo start tag.
	 */
	private List<TrackInfo> trackInfoList;
	private SessionInfo sessionInfo;

	/**
	 * Most recently started TrackInfo; TID, AID, Artist, Title, FV and FVA values are written to
	 * it until the next TrackInfo begins.
	 */
	private TrackInfo currentTrackInfo;
	private boolean in_user_message;
	private boolean in_link;
	private UserMessage currentUserMessage;

	private static final String TAG_META_DATA_RESPONSE = "MetaDataResponse";
	private static final String TAG_DATE_TIME = "DateTime";
	private static final String TAG_TRACK_INFO_LIST = "TrackInfoList";
	private static final String TAG_TRACK_INFO = "TrackInfo";
	private static final String TAG_TID = "TID";
	private static final String TAG_AID = "AID";
	private static final String TAG_ARTIST = "Artist";
	private static final String TAG_TITLE = "Title";
	private static final String TAG_FV = "FV";
	private static final String TAG_FVA = "FVA";
	private static final String TAG_USER_MESSAGE = "UserMessage";
	private static final String TAG_LINK = "Link";
	private static final String TAG_TEXT_BODY = "TextBody";
	private static final String TAG_BUTTON_TEXT = "ButtonText";
	private static final String TAG_URL = "Url";
	private static final String ATT_VERSION = "Version";
	private static final String ATT_PROFILE_VERSION = "ProfileVersion";
	private static final String ATT_FEATURE_SET_VERSION = "FeatureSetVersion";
	private static final String ATT_ID = "ID";

	/**
	 * The parser may call characters() several times for one element, so text is appended here
	 * rather than taken from a single call.
	 */
	private StringBuffer chardata;

	public ProfilingMetaDataXMLHandler() {
		super();
		in_user_message = false;
		in_link = false;
		sessionInfo = new SessionInfo();
		trackInfoList = new ArrayList<TrackInfo>();
		chardata = new StringBuffer();
	}

	public List<TrackInfo> getTrackInfoList() {
		return trackInfoList;
	}

	public SessionInfo getSessionInfo() {
		return sessionInfo;
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		chardata.append(ch, start, length);

	}

	@Override
	public void endDocument() throws SAXException {
		// nothing to do
		super.endDocument();
	}

	@Override
	public void startDocument() throws SAXException {
		// nothing to do
		super.startDocument();
	}

	/**
	 * Matching uses localName, which the namespace-aware parser of parseProfilingResponse fills.
	 */
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {

		if (localName.equals(TAG_META_DATA_RESPONSE)) {

			String version = attributes.getValue(ATT_VERSION);

			if (version != null) {
				try {
					// A non-numeric Version makes Integer.valueOf throw; the exception is logged
					// and the version recorded as -1. With no Version attribute nothing is set.
					sessionInfo.setMetaDataResponseVersion(Integer.valueOf(version));
				} catch (Exception e) {
					Log.d(LOG_TAG, e.toString());
					sessionInfo.setMetaDataResponseVersion(-1);
				}

			}

		} else if (localName.equals(TAG_DATE_TIME)) {
			// nothing to do
		} else if (localName.equals(TAG_TRACK_INFO_LIST)) {
			// nothing to do
		} else if (localName.equals(TAG_TRACK_INFO)) {

			// The object is added to the list at once, so the child elements that follow fill in
			// the instance already held by the list.
			currentTrackInfo = new TrackInfo();
			trackInfoList.add(currentTrackInfo);

		} else if (localName.equals(TAG_TID)) {
			// nothing to do
		} else if (localName.equals(TAG_AID)) {
			// nothing to do
		} else if (localName.equals(TAG_ARTIST)) {
			// nothing to do
		} else if (localName.equals(TAG_TITLE)) {
			// nothing to do
		} else if (localName.equals(TAG_FV)) {

			verifyTrackInfo();

			// Holds the ProfileVersion attribute first, then the FeatureSetVersion one. A value
			// that fails to parse is stored as -1 in either case.
			String version = attributes
					.getValue(ATT_PROFILE_VERSION);

			if (version != null) {
				try {
					currentTrackInfo.setProfileVersion(Integer.parseInt(version));
				} catch (Exception e) {
					Log.e(LOG_TAG, "Error parsing featureSetVersion: "
							+ e.toString());
					currentTrackInfo.setProfileVersion(-1);
				}
			}

			version = attributes.getValue(ATT_FEATURE_SET_VERSION);

			if (version != null) {
				try {
					currentTrackInfo.setFeatureSetVersion(Integer.parseInt(version));
				} catch (Exception e) {
					Log.e(LOG_TAG, "Error parsing featureSetVersion: "
							+ e.toString());
					currentTrackInfo.setFeatureSetVersion(-1);
				}
			}

		} else if (localName.equals(TAG_FVA)) {
			// nothing to do
		} else if (localName.equals(TAG_USER_MESSAGE)) {
			// A second UserMessage element replaces the first in sessionInfo.
			currentUserMessage = new UserMessage();
			sessionInfo.setUserMessage(currentUserMessage);
			in_user_message = true;
		} else if (localName.equals(TAG_LINK)) {
			// A Link outside a UserMessage is ignored, and in_link stays false.
			if (in_user_message) {
				in_link = true;
				currentUserMessage.setHasLink(true);
			}
		} else if (localName.equals(TAG_TEXT_BODY)) {
			// nothing to do
		} else if (localName.equals(TAG_BUTTON_TEXT)) {
			// nothing to do
		} else if (localName.equals(TAG_URL)) {
			// nothing to do
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {

		if (localName.equals(TAG_META_DATA_RESPONSE)) {
			// nothing to do
		} else if (localName.equals(TAG_DATE_TIME)) {
			// nothing to do
		} else if (localName.equals(TAG_TRACK_INFO_LIST)) {
			// nothing to do
		} else if (localName.equals(TAG_TRACK_INFO)) {
			// nothing to do
		} else if (localName.equals(TAG_TID)) {

			verifyTrackInfo();

			// Trimming strips the whitespace and newlines of indented XML around the number, so
			// "\n  42\n" becomes "42".
			String tid = chardata.toString().trim();
			long tidLong = parseId(tid);
			currentTrackInfo.setTrackId(tidLong);

		} else if (localName.equals(TAG_AID)) {

			verifyTrackInfo();

			String aid = chardata.toString().trim();
			long aidLong = parseId(aid);
			currentTrackInfo.setArtistId(aidLong);

		} else if (localName.equals(TAG_ARTIST)) {
			verifyTrackInfo();
			currentTrackInfo.setArtist(chardata.toString().trim());

		} else if (localName.equals(TAG_TITLE)) {

			// Title is shared by tracks and user messages. Inside a message it goes to the
			// message; otherwise it goes to the current track.
			if (in_user_message && verifyUserMessage()) {
				currentUserMessage.setTitle(chardata.toString().trim());
			} else {
				verifyTrackInfo();
				currentTrackInfo.setTitle(chardata.toString().trim());
			}

		} else if (localName.equals(TAG_FV)) {
			verifyTrackInfo();
			currentTrackInfo.setFeatureVector(chardata.toString().trim());
		} else if (localName.equals(TAG_FVA)) {
			verifyTrackInfo();
			currentTrackInfo.setArtistFeatureVector(chardata.toString().trim());
		} else if (localName.equals(TAG_USER_MESSAGE)) {
			// Leaving the message also ends link handling for Title, TextBody, ButtonText and Url,
			// because every one of those checks in_user_message first.
			in_user_message = false;
		} else if (localName.equals(TAG_LINK)) {
			if (in_user_message) {
				in_link = false;
			}
		} else if (localName.equals(TAG_TEXT_BODY)) {
			if (in_user_message) {
				if (verifyUserMessage()) {
					currentUserMessage.setBody(chardata.toString().trim());
				}
			}
		} else if (localName.equals(TAG_BUTTON_TEXT)) {
			// Button text and Url are only recorded when nested in a Link inside a UserMessage.
			if (in_user_message && in_link) {
				if (verifyUserMessage()) {
					currentUserMessage.setButtonText(chardata.toString().trim());
				}
			}
		} else if (localName.equals(TAG_URL)) {
			if (in_user_message) {
				if (in_link) {
					if (verifyUserMessage()) {
						currentUserMessage.setUrl(chardata.toString().trim());
					}
				}
			}
		}

		// Clearing after every end tag keeps one element's text from leaking into the next.
		// Whitespace between child tags is dropped here as well.
		chardata.setLength(0);

	}

	private void verifyTrackInfo() {
		if (currentTrackInfo == null) {

		}
	}

	/**
	 * Reports whether a UserMessage element has started, which guards the setters on
	 * currentUserMessage.
	 */
	private boolean verifyUserMessage() {
		if (currentUserMessage == null) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Returns -1 when the text is empty or not a valid long, for example "abc" gives -1 and "42"
	 * gives 42. The exception is only logged at debug level.
	 */
	private long parseId(String idAsString) {
		long id = -1;
		try {
			id = Long.valueOf(idAsString);
		} catch (Exception e) {
			Log.d(LOG_TAG, e.toString());
		}
		return id;
	}

}
