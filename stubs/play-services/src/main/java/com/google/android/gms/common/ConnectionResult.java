/*
 * STAND-IN for Google Play services (stubs/play-services), not the real library: Play services
 * location talks to a service on a phone, which these machines lack. Only the classes and members
 * the Android SDK (001) calls; the geofencing client keeps the fences it is given in the process.
 */
package com.google.android.gms.common;

public class ConnectionResult {

	public static final int SUCCESS = 0;
}
