/*
 * Lets the app start only on a registered device. A boolean flag in private preferences lets an
 * approved device go straight to the main activity; otherwise the device id is posted to a remote
 * check on a background thread while a progress dialog is shown. A positive numeric answer saves
 * the flag and opens the main activity. Any other outcome, including a network or parse failure,
 * shows a non-cancelable dialog whose OK button closes the screen. Both success paths finish this
 * activity after starting the main one, so back does not return here.
 */
package com.telvedex.android.paid;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.Window;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.ByteArrayBuffer;

/**
 * IMEI verification and validation.
 * Application can start only after verification.
 * 
 */
public class IMEIActivity extends Activity {
	// Preferences
	private static final String SHARED_PREFS = "TelveDexSharedPrefs";
	/**
	 * Written only after a successful check, so later launches skip the network call entirely.
	 */
	private static final String KEY_BETA = "key_beta";
	
	// Dialogs
	public static final int DIALOG_BETA = 0;
	/**
	 * Ids for the managed dialogs built in onCreateDialog; they must stay distinct.
	 */
	public static final int DIALOG_VALIDATING = 1;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hide title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        // Retrieve sharedpreferences
        SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
        // Defaults to false, so a fresh install always goes through verification.
        boolean isBetaTester = sharedPrefs.getBoolean(KEY_BETA, false);
        
        if(isBetaTester) {
        	// Move to main application
        	startActivity(new Intent(this, TelveDex.class));
        	finish();        	
        } else {
        	// Get IMEI from Telephone manager
        	TelephonyManager mTelephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE); 
        	String IMEI = mTelephonyMgr.getDeviceId();
        	// The network call runs on the task's background thread, not the UI thread.
        	new VerifyIMEITask().execute(IMEI);
        }
    }

    // -- Dialogs
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;
        switch(id) {
	        case DIALOG_BETA:
	        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        	// Not cancelable, so back cannot dismiss it; OK is the only way out, and it closes
	        	// the screen.
	        	builder.setMessage("Sorry, this is a closed beta. Only registered devices can run the app")
	        		.setTitle("Telvedex closed beta")
	        		.setCancelable(false)
	        		.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
	        				
	        				@Override
	        				public void onClick(DialogInterface dialog, int id) {
	        					// Close this screen
	        					IMEIActivity.this.finish();
	        				}
	        			}
	        		);
	        	result = builder.create();
	        	break;
	        case DIALOG_VALIDATING:
	        	ProgressDialog progressDialog = new ProgressDialog(this);
	        	progressDialog.setMessage("Validating user. Please wait...");
	        	progressDialog.setIndeterminate(true);
	        	result = progressDialog;
	        	break;
	        default:
	        	result = super.onCreateDialog(id);
        }
    	return result;
    }

    // -- Async Task
    private class VerifyIMEITask extends AsyncTask<String, Long, Boolean> {
    	
    	protected void onPreExecute() {
    		showDialog(DIALOG_VALIDATING);
    	}
    	
    	/**
    	 * Only the first argument is used; execute is always called with exactly one id.
    	 */
    	protected Boolean doInBackground(String... imei) {  
    		return validateIMEI(imei[0]);
    	}

    	protected void onPostExecute(Boolean isBetaTester) {
    		// The progress dialog is removed before either branch, so it never stays under the
    		// result dialog or the next screen.
    		removeDialog(DIALOG_VALIDATING);
    		
    		if(isBetaTester) {
    			// Save to shared prefs
    			SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
    			SharedPreferences.Editor editor = sharedPrefs.edit();
    			editor.putBoolean(KEY_BETA, true);
    			// Stored before the main activity starts, so the next launch takes the fast path
    			// even if this one ends early.
    			editor.commit();
    			
    			// Start main activity
    			startActivity(new Intent(IMEIActivity.this, TelveDex.class));
    			finish();
    		} else {
    			showDialog(DIALOG_BETA);
    		}
    	}
    }

    // -- IMEI Validation
    public boolean validateIMEI(String IMEI) {
    	HttpClient httpclient = new DefaultHttpClient();
    	String URL = "http://api.beta-service.example/AndroidBeta/CheckImei.aspx";
    	HttpPost httppost = new HttpPost(URL);
 					
    	try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("imei", IMEI));
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			// Execute HTTP Post Request
			HttpResponse response = httpclient.execute(httppost);
			InputStream is = response.getEntity().getContent();
	        BufferedInputStream bis = new BufferedInputStream(is);
	        ByteArrayBuffer baf = new ByteArrayBuffer(50);
	        int current = 0;
	        // Reads the body one byte at a time into a buffer that starts at 50 bytes and grows as
	        // needed.
	        while ((current = bis.read()) != -1) {
	           baf.append((byte)current);
	        }
	        // The server answers with a number; a positive value marks a registered device
	        String myString = new String(baf.toByteArray());
	        // Integer.valueOf rejects anything that is not a bare integer, such as "1\n" with a
	        // trailing newline; the resulting NumberFormatException is caught below and the method
	        // returns false.
	        int i = Integer.valueOf(myString);
	        return (i > 0);
        } catch (ClientProtocolException e) { }
          catch (IOException e) { }
    	    catch (Exception e) { }
 	    // Reached only when an exception was caught, so every failure counts as an unregistered
 	    // device.
 	    return false;
		
	}
}
