/*
 * STAND-IN for Google Play services (stubs/play-services), not the real library: Play services
 * location talks to a service on a phone, which these machines lack. Only the classes and members
 * the Android SDK (001) calls; the geofencing client keeps the fences it is given in the process.
 */
package com.google.android.gms.tasks;

/** A finished task: its listeners are called as they are added. */
public class Task<T> {

	private final Exception exception;

	public Task(Exception exception) {
		this.exception = exception;
	}

	public boolean isSuccessful() {
		return exception == null;
	}

	public Exception getException() {
		return exception;
	}

	public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
		// Called at once on this thread, not later on the main thread.
		listener.onComplete(this);
		return this;
	}
}
