package com.telvedex.android.paid;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;

/**
 * Settings entry that logs the user out of one share provider when the dialog is answered OK.
 */
public class LogoutSocialDialogPreference extends DialogPreference {

	private ShareController.Provider provider;

	public LogoutSocialDialogPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setProvider(ShareController.Provider provider) {
		this.provider = provider;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		if (positiveResult) {
			// The provider comes from setProvider and is passed even if that was never called;
			// Cancel leaves authentication as it was.
			ShareController.INSTANCE.setAuthenticated(provider, false);
		}
	}
}
