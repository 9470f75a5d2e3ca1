/*
 * Holds the URI, fixed at construction, that identifies a resource to load.
 */
package com.telvedex.android.paid;

import android.net.Uri;

public class ResourceToken {

	protected final Uri uri;

	public ResourceToken(Uri uri) {
		this.uri = uri;
	}

	public Uri getUri() {
		return uri;
	}
}
