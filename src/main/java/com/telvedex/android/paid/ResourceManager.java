/*
 * Loads bitmaps for tokens on a single background thread, caches each one in a token-keyed map,
 * and hands ready bitmaps to listeners through a handler. initialize must run first.
 * requestBitmapResource then queues a token and submits the worker if no run is pending. The
 * worker drains the queue and resolves content and http URIs through BitmapResource. The getters
 * read a cached state or bitmap under the instance lock, and give INVALID or null for a token
 * never loaded.
 */
package com.telvedex.android.paid;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public enum ResourceManager {
	INSTANCE;

	private static final String SCHEME_CONTENT = "content";
	private static final String SCHEME_HTTP = "http";
	private static final String LOG_TAG = "ResourceManager";

	private Context context;
	/**
	 * Listener callbacks are posted here, so they run on the thread that owns this handler's
	 * looper.
	 */
	private Handler handler;

	/**
	 * Keyed by token, so the token type needs equals and hashCode consistent with the request for
	 * reuse to work. The worker writes and the getters read under the enum instance's lock.
	 */
	private HashMap<BitmapResourceToken, BitmapResource> bitmapResources = new HashMap<BitmapResourceToken, BitmapResource>();

	/**
	 * Copy-on-write lets notifyBitmapListeners iterate on the worker thread while listeners are
	 * added or removed elsewhere, without a ConcurrentModificationException.
	 */
	private List<ResourceListener> resourceListeners = new CopyOnWriteArrayList<ResourceListener>();
	/**
	 * Holds the future of the worker's latest run. A request made while that run is still going
	 * only joins the queue and does not submit another run.
	 */
	private Future<?> workerFuture;
	private ExecutorService executor;

	public interface ResourceListener {
		void onBitmapResourceReady(BitmapResourceToken id, Bitmap bitmap);
	}

	private BitmapResourceWorker worker;

	/**
	 * Must be called before any request, because worker and executor stay null until then. The
	 * executor has one thread, so tokens resolve one after another in queue order.
	 */
	public void initialize(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
		this.worker = new BitmapResourceWorker();
		this.executor = Executors.newSingleThreadExecutor();
	}

	/**
	 * A duplicate registration is ignored, so a listener gets one callback per ready bitmap.
	 */
	public void addResourceListener(ResourceListener listener) {
		if (!resourceListeners.contains(listener)) {
			resourceListeners.add(listener);
		}
	}

	public void removeResourceListener(ResourceListener listener) {
		resourceListeners.remove(listener);
	}

	public void notifyBitmapListeners(final BitmapResourceToken token,
			final Bitmap bitmap) {
		// Each listener gets its own posted runnable, which runs later. A listener removed after
		// the post can still receive that callback.
		for (final ResourceListener listener : resourceListeners) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					listener.onBitmapResourceReady(token, bitmap);
				}
			});
		}
	}

	/*
	 * Blocking call. Helper method used by the BitmapResourceWorker to create
	 * resources.
	 */
	public Bitmap resolveBitmapResource(BitmapResourceToken token) {
		Uri uri = token.getUri();
		String scheme = uri.getScheme();
		Bitmap bitmap = null;
		// Only the content and http schemes are resolved. Any other scheme leaves the result null.
		if (scheme.equals(SCHEME_CONTENT)) {
			bitmap = BitmapResource.getBitmapFromContentUri(context, uri,
					token.getWidth(), token.getHeight());
		} else if (scheme.equals(SCHEME_HTTP)) {
			try {
				bitmap = BitmapResource.getBitmapFromHttpUri(uri,
						token.getWidth(), token.getHeight());
			} catch (IOException e) {
				// A failed download is printed and yields null, and the worker then treats it as a
				// load that produced nothing.
				e.printStackTrace();
			}
		}
		return bitmap;
	}

	public void requestBitmapResource(BitmapResourceToken token) {
		try {
			// The token is queued before the future is checked, so a worker run already in
			// progress picks it up in its loop.
			worker.addToken(token);
			if (workerFuture == null || workerFuture.isDone()) {
				workerFuture = executor.submit(worker);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public synchronized Resource.State getBitmapResourceState(
			BitmapResourceToken token) {
		BitmapResource res = bitmapResources.get(token);
		return res != null ? res.getState() : Resource.State.INVALID;
	}

	public synchronized Bitmap getBitmap(BitmapResourceToken token) {
		BitmapResource res = bitmapResources.get(token);
		return res != null ? res.get() : null;
	}

	private class BitmapResourceWorker implements Runnable {

		private ConcurrentLinkedQueue<BitmapResourceToken> tokens = new ConcurrentLinkedQueue<BitmapResourceToken>();

		public void addToken(BitmapResourceToken token) {
			tokens.add(token);
		}

		public void run() {
			// Loops until the queue is empty, so tokens added during a run are handled in that
			// same run.
			while (tokens.peek() != null) {
				BitmapResourceToken token = tokens.poll();
				Uri uri = token.getUri();
				// A token already in the map reuses its resource, so repeated requests do not
				// create a second one.
				BitmapResource resource = bitmapResources.get(token);
				if (resource == null) {
					resource = new BitmapResource(uri);
					synchronized (ResourceManager.this) {
						bitmapResources.put(token, resource);
					}
				}
				// UNINITIALIZED loads the bitmap and notifies. INITIALIZED re-notifies with the
				// cached bitmap, or reloads it without notifying if none is held. INVALID and any
				// other state fall to default, so a failed token is not retried.
				switch (resource.getState()) {
				case UNINITIALIZED:
					Bitmap bitmap = resolveBitmapResource(token);
					if (bitmap != null) {
						resource.setResource(bitmap);
						notifyBitmapListeners(token, bitmap);
					} else {
						resource.setState(Resource.State.INVALID);
					}
					break;
				case INITIALIZED:
					bitmap = resource.get();
					if (bitmap == null) {
						bitmap = resolveBitmapResource(token);
						resource.setResource(bitmap);
					} else {
						notifyBitmapListeners(token, bitmap);
					}
					break;
				default:
					break;
				}
			}
		}
	}
}
