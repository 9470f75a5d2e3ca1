/*
 * Activity that shows the about screen with no title bar and fills its version text with the
 * version from ApplicationSettingsController.
 */
package com.telvedex.android.paid;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

public class About extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		 // Window features must be requested before setContentView, or Android throws.
		 this.requestWindowFeature(Window.FEATURE_NO_TITLE);
	        setContentView(R.layout.about_screen);
	        
	        TextView version = (TextView) findViewById(R.id.app_version);
	        version.setText("Telvedex v. "+ApplicationSettingsController.INSTANCE.getAppVersion());
	}
	
}
