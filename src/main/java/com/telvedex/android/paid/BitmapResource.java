package com.telvedex.android.paid;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * A bitmap loaded from a content or http URI, scaled down to fit the size asked for.
 */
public class BitmapResource extends Resource<Bitmap> {

	public BitmapResource(Uri uri) {
		super(uri);
	}

	/**
	 * Returns null when the URI can't be opened or decoded.
	 */
	public static Bitmap getBitmapFromContentUri(Context context, Uri uri, int width, int height) {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// First pass fills only outWidth and outHeight in options; no pixels are decoded yet.
			options.inJustDecodeBounds = true;
			InputStream in = context.getContentResolver().openInputStream(uri);
			BitmapFactory.decodeStream(in, null, options);
			in.close();
			in = context.getContentResolver().openInputStream(uri);
			Bitmap bitmap = decode(in, options, width, height);
			in.close();
			return bitmap;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Unlike the content variant, I/O errors reach the caller here; a size that can't be read
	 * still gives null.
	 */
	public static Bitmap getBitmapFromHttpUri(Uri uri, int width, int height) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		URL url = new URL(uri.toString());
		InputStream in = url.openStream();
		BitmapFactory.decodeStream(in, null, options);
		in.close();
		in = url.openStream();
		Bitmap bitmap = decode(in, options, width, height);
		in.close();
		return bitmap;
	}

	/**
	 * Decodes with the largest power-of-two subsampling that keeps the image at least w x h,
	 * then scales it down to fit w x h.
	 */
	private static Bitmap decode(InputStream in, BitmapFactory.Options options, int width, int height) {
		// The bounds pass found no usable size, so there is nothing to decode.
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return null;
		}
		int sampleSize = 1;
		// Example: 1000x800 asked as 200x200 gives 2, then 4 (250x200), and stops before 8
		// (125x100).
		while (options.outWidth / (sampleSize * 2) >= width && options.outHeight / (sampleSize * 2) >= height) {
			sampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
		// A bitmap that already fits is returned as is and is never scaled up.
		if (bitmap == null || (bitmap.getWidth() <= width && bitmap.getHeight() <= height)) {
			return bitmap;
		}
		// The smaller ratio keeps the aspect: 250x200 into 200x200 scales by 0.8 to 200x160.
		float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
		// Neither side may round down to zero.
		return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
				Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
	}
}
