package com.ralnoro.mkt.mobile.sdk.tasks;

import android.content.Context;
import android.location.Location;

import com.ralnoro.mkt.mobile.sdk.InternalSingleton;
import com.ralnoro.mkt.mobile.sdk.SASCollector;
import com.ralnoro.mkt.mobile.sdk.domain.GeofenceContainer;
import com.ralnoro.mkt.mobile.sdk.domain.SimpleGeofence;
import com.ralnoro.mkt.mobile.sdk.loc.GeofenceManager;
import com.ralnoro.mkt.mobile.sdk.server.MidtierServices;
import com.ralnoro.mkt.mobile.sdk.server.MidtierServicesFactory;
import com.ralnoro.mkt.mobile.sdk.util.SLog;

import java.util.ArrayList;
import java.util.List;

/**
 * A Runnable to load geofences near a GPS coordinate, to remotely load geofences that are associated with a campaign.
 * 
 */
public class LoadGeofencesTask extends BaseSASCollectorTask {
	
	/** The Constant TAG. */
	private final String TAG = LoadGeofencesTask.class.getSimpleName();
	
	/** The last location. */
	private Location location;
	
	/** The context. */
	private Context context;

	/**
	 * Instantiates a new task to load geofences.
	 * 
	 * @param context the Android application context
	 * @param loc the location
	 */
	public LoadGeofencesTask(Context context, Location loc) {
		super();
		this.location = loc;
		this.context = context;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {
		MidtierServices midTierBridge = MidtierServicesFactory
				.newMidtierServices();
		
		try {
			// disable simultaneous GPS + beacon operation and try some geofences
			((InternalSingleton) SASCollector.getInstance()).disableBeaconScan();
			if (InternalSingleton.get().getAppEnvironment().hasPlayServices()) {
				// query the server for geofences
				GeofenceContainer container = midTierBridge.getGeofences(location.getLatitude(), location.getLongitude());
				if (container != null) {
					// use a list to convert the array of regions if there are any
					List<SimpleGeofence> fences = new ArrayList<SimpleGeofence>();
					if (container.getRegions() != null) {
						for (SimpleGeofence sf: container.getRegions()) {
							fences.add(sf);
						}
					}
					// set the boundingRegion for index geofence monitoring
					if (container.getBoundingRegion() != null) {
						// The bounding region goes in last, under the id "INDEX", next to the
						// campaign regions.
						container.getBoundingRegion().setId("INDEX");
						fences.add(container.getBoundingRegion());
					}
					// set the geofences
					GeofenceManager geofenceManager = new GeofenceManager();
					// Called even when the list is empty, passing an empty array.
					geofenceManager.setGeofences(context, fences.toArray(new SimpleGeofence[]{}));
				} else {
					SLog.d(TAG, "No geofences available for this app.");
				}
				
			} else {
				SLog.w(TAG, "Play services not available, geofences will not be queried.");
			}

		} catch (Throwable mte) {
			SLog.e(TAG, "Error refreshing geofences: " + mte.getLocalizedMessage());
			SLog.fullException(TAG, "Refreshing Geofences", mte);
		} 
	}


}
