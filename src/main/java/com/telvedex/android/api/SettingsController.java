package com.telvedex.android.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Enum singleton. initialize must be called before any other method, because they all use the
 * context or the preferences set there.
 */
enum SettingsController {

	INSTANCE;

	private static final String LOG_TAG = "SettingsController";

	private SharedPreferences sharedPreferences;
	private final String sharedPreferencesName = "TelveDexSharedPreferences";

	private final String KEY_CLIENT_ID = "client_id";

	private Context context;


	public void initialize(final Context context) {
		this.context = context;
		sharedPreferences = context.getSharedPreferences(sharedPreferencesName,  Context.MODE_PRIVATE);
	}


	public String getMCC() {
		final Configuration config = context.getResources().getConfiguration();
		String MCC = "";
		// An mcc of 0 still gives the string "0", not an empty string.
		if (config != null) {
			MCC = String.valueOf(config.mcc);
		}
		return MCC;
	}


	public UUID getSessionID() {
		return UUID.randomUUID();
	}


	/**
	 * Always return UUID as udid if cannot be retrieved by
	 * telephony manager because of some exception. Store this id in the
	 * telvedex sharedpreferences.
	 * The version of the UUID to use depends on whether or not we can get a definite unique id from the app
	 * 
	 * @return
	 */
	
	public String getClientID() {
		// The ID is created once and stored, so later calls return the same value, even across
		// restarts.
		return sharedPreferences.contains(KEY_CLIENT_ID) ?
				sharedPreferences.getString(KEY_CLIENT_ID, null) :
					createClientID();
	}
	
	/**
	 * Creates a new clientID if one is needed (first execution and upgrading and an ID was not stored in a shared preference file)
	 * @return
	 */
	private String createClientID(){
		SharedPreferences.Editor editor;
		String result;

		// If the telephony service fails or returns no device id, the exception falls through to a
		// random UUID. The stored value is then not tied to the device.
		try {
			final TelephonyManager mTelephonyMgr = (TelephonyManager)
					context.getSystemService(Context.TELEPHONY_SERVICE);
			final String IMEI = mTelephonyMgr.getDeviceId();
			// A name-based UUID from the device id gives the same ID every time it is created on
			// the same device.
			final UUID uuid = UUID.nameUUIDFromBytes(IMEI.getBytes());
			result = uuid.toString();
		}
		catch (final Exception e) {
			final UUID uuid = UUID.randomUUID();
			result = uuid.toString();

		}
		editor = sharedPreferences.edit();
		editor.putString(KEY_CLIENT_ID, result);
		// commit writes synchronously, so the ID is stored before it is returned.
		editor.commit();
		return result;			
	}


	public String getTimeZoneName() {
		String result;
		//Note: The locale uses to power the time zone name might differ from the device locale
		final Locale locale = context.getResources().getConfiguration().locale;
		result = TimeZone.getDefault().getDisplayName(locale);

		return result;

	}


	/**
	 * @return HWModel.
	 */
	public String getHWModel(){
		String result = "";
		if (android.os.Build.MODEL != null) {
			result = android.os.Build.MODEL;
		}

		return result;

	}


	//Retrieves the appLocalization, but not the systems localization, which might differ
	public String getAppLocalization() {
		// Languages not listed fall back to "en-us". Only Chinese and English get a region suffix.
		String result = "en-us";

		//The global appLocale
		final Locale l = this.context.getResources().getConfiguration().locale;
		final String language = l.getLanguage();

		if (language.equals("zh")){
			result = "zh-cn";
		}
		else if (language.equals("nl")){
			result = "nl";
		}
		else if (language.equals("en")){
			result = "en-us";
		}
		else if (language.equals("fr")){
			result = "fr";
		}
		else if (language.equals("de")){
			result = "de";
		}
		else if (language.equals("it")){
			result = "it";
		}
		else if (language.equals("ja")){
			result = "ja";
		}
		else if (language.equals("ko")){
			result = "ko";
		}
		else if (language.equals("ru")){
			result = "ru";
		}
		else if (language.equals("es")){
			result = "es";
		}

		return result;
	}


	/**
	 * Retrieve the internal time zone id, e.g. Europe/Copenhagen.
	 * @return
	 */
	public String getTimeZoneID() {
		return TimeZone.getDefault().getID();
	}


	public String getOSVersion() {
		return android.os.Build.VERSION.RELEASE;
	}


	public String getAppVersion() {

		final PackageManager manager = this.context.getPackageManager();

		// Returns an empty string if the package cannot be found.
		String result = "";
		try {
			final PackageInfo info = manager.getPackageInfo(this.context.getPackageName(), 0);
			result = info.versionName;
		}
		catch (final PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return result;
	}


	/**
	 * Returns the version code as build version.
	 * @return
	 */
	public String getBuildVersion() {

		final PackageManager manager = this.context.getPackageManager();

		String result = "";
		try {
			final PackageInfo info = manager.getPackageInfo(this.context.getPackageName(), 0);
			final int versionCode = info.versionCode;
			//Convert to string
			result = String.valueOf(versionCode);

		} catch (final PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return result;
	}


	public String getNetworkType() {

		final ConnectivityManager con= (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo info = con.getActiveNetworkInfo();
		String s;

		// No active network gives "UNKNOWN". On mobile networks only GPRS, EDGE and UMTS are
		// named, and any other radio type also gives "UNKNOWN".
		if (info == null) {
			s = "UNKNOWN";
		}
		else {
			if (info.getType()==ConnectivityManager.TYPE_MOBILE) {
				final TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);

				switch (telephonyManager.getNetworkType()) {
				case TelephonyManager.NETWORK_TYPE_UNKNOWN:
					s="UNKNOWN";
					break;

				case TelephonyManager.NETWORK_TYPE_GPRS:
					s="GPRS";
					break;

				case TelephonyManager.NETWORK_TYPE_EDGE:
					s="EDGE";
					break;

				case TelephonyManager.NETWORK_TYPE_UMTS:
					s="UMTS";
					break;

				default:
					s="UNKNOWN";
				}
			}
			else if (info.getType()==ConnectivityManager.TYPE_WIFI) {
				s="WI-FI";
			}
			else {
				//OTHER
				s="UNKNOWN";
			}
		}
		//Return the active network info
		return s;
	}
}
