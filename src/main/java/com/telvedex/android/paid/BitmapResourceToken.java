/*
 * Keys a bitmap by its URI together with the requested width and height, so one URI asked for at
 * two sizes yields two distinct tokens.
 */
package com.telvedex.android.paid;

import android.net.Uri;

/**
 * Identifies a bitmap by its URI and the size it is wanted in.
 */
public class BitmapResourceToken extends ResourceToken {

	private final int width;
	private final int height;

	public BitmapResourceToken(Uri uri, int width, int height) {
		super(uri);
		this.width = width;
		this.height = height;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof BitmapResourceToken)) {
			return false;
		}
		BitmapResourceToken other = (BitmapResourceToken) o;
		return uri.equals(other.uri) && width == other.width && height == other.height;
	}

	@Override
	public int hashCode() {
		// Folds the three values in the order equals compares them, so equal tokens hash alike.
		return (uri.hashCode() * 31 + width) * 31 + height;
	}
}
