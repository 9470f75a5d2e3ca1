/*
 * Tracks one resource for a Uri behind a soft reference, with a State that callers use to
 * coordinate loading; access to the reference and state is synchronized.
 */
package com.telvedex.android.paid;

import android.net.Uri;

import java.lang.ref.SoftReference;

/**
 * Superclass holding a SoftRef to the resource, but also useful for synchronizing access to resource using stateful logic.
 */
public abstract class Resource<T> {

	protected final Uri uri;

	protected SoftReference<T> resourceRef;
	protected State state;

	public synchronized void setResource(T resource) {
		if (resource == null) {
			// A null resource marks the entry INVALID and leaves the old reference in place.
			state = State.INVALID;
			return;
		}
		this.resourceRef = new SoftReference<T>(resource);
		this.state = State.INITIALIZED;
	}

	protected Resource(Uri uri) {
		this.uri = uri;
		this.resourceRef = new SoftReference<T>(null);
		this.state = State.UNINITIALIZED;
	}

	protected synchronized SoftReference<T> getResourceRef() {
		return this.resourceRef;
	}

	protected synchronized T get() {
		return this.resourceRef.get();
	}

	protected synchronized State getState() {
		// Once the garbage collector clears the reference, the state falls back to UNINITIALIZED
		// so the resource gets loaded again; INVALID is kept.
		if (!this.state.equals(State.INVALID) && this.resourceRef.get() == null) {
			this.state = State.UNINITIALIZED;
		}
		return this.state;
	}

	protected synchronized void setState(State state) {
		this.state = state;
	}

	protected Uri getUri() {
		return uri;
	}

	public enum State {
		UNINITIALIZED,
		RETRIEVING,
		INITIALIZED,
		INVALID
	}
}
