package com.telvedex.android.paid;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.telephony.TelephonyManager;

import java.util.UUID;

/**
 * ApplicationSettingsController is a singleton class used for storing application preferences.
 */
public enum ApplicationSettingsController
{
    /**
     * initialize must run before getAppVersion or getClientID, which use the context and
     * preferences it stores.
     */
    INSTANCE;
    
    private Context context;
    private SharedPreferences sharedPreferences;

    private final String sharedPreferencesName = "TelveDexSharedPreferences";
    private final String KEY_CLIENT_ID = "client_id";
    
    /** 
     * Checks if SD card is present on device.
     */
    public boolean isSDCardPresent() {
        boolean mExternalStorageAvailable = false;
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            mExternalStorageAvailable = true;
        } else {
            // Any other state counts as not present
            mExternalStorageAvailable = false;
        }

        return mExternalStorageAvailable;
    } 

    public void initialize(Context context) {
        this.context = context;
        sharedPreferences = context.getSharedPreferences(sharedPreferencesName, Context.MODE_PRIVATE);
    }
    
    public String getAppVersion() {
        
        PackageManager packageManager = context.getPackageManager();
        // Stays empty if the package lookup fails.
        String appVersion = "";
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(
                    context.getPackageName(), 0
            );
            appVersion = packageInfo.versionName;
        } 
        catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return appVersion;
    }
    
    /* 
     * Return a client id for this user, which we make up. 
     * A stored client id from Shared Preferences is reused if present
     */
    public String getClientID() {

        // if we've created the client id before, use that
        String clientID = null;
        // contains is checked first, so a stored ID is returned even if generating a new one would
        // differ.
        if (sharedPreferences.contains(KEY_CLIENT_ID)) {
            clientID = sharedPreferences.getString(KEY_CLIENT_ID, null);
        } else {
            // otherwise create one
            clientID = this.createClientID();
        }
        
        return clientID;
    }


    /*
     * Make up a unique user ID, based on IMEI number
     */
    private String createClientID()
    {
        // create IMEI based client_id, falling back to a random one
        UUID uuid;
        String client_id;
        
        try {
            TelephonyManager mTelephonyMgr;
            mTelephonyMgr = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE); 
            // Hashing the device ID gives the same client ID after a reinstall. getDeviceId
            // returning null throws here, which leads to the random fallback.
            String IMEI = mTelephonyMgr.getDeviceId();
            uuid = UUID.nameUUIDFromBytes(IMEI.getBytes()); // Name-Based UUID
            client_id = uuid.toString();
        } catch (Exception e) {
            uuid = UUID.randomUUID(); // full random
            client_id = uuid.toString();
        }

        // store client id for future use, the random one too, so later calls return the same ID
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(KEY_CLIENT_ID, client_id);
        editor.commit();

        return client_id;
    }

}
