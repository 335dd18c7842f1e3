package com.ralnoro.ia.android.sdk;

import android.graphics.Rect;

/**
 * Delegate methods invoked by {@link AbstractAd} instances for various events like call backs for when the ad's associated activity has completed.
 * 
 * @see AbstractAd
 *
 */
public class AdDelegate {
	
	/** Benign call back for when the ad has finished loading.
	 * 
	 * @param adView the {@link AbstractAd} related to this callback
	 */
	public void onLoaded(AbstractAd adView) {
	}

	/** Benign call back for when the ad has loaded a default placement because of targeting
	 * 
	 * @param adView the {@link AbstractAd} related to this callback
	 */
	public void onDefaultLoaded(AbstractAd adView) {
	}

	/** Benign call back for when the ad has failed to load.
	 * 
	 * @param adView the {@link AbstractAd} related to this callback
	 * @param errorCode code of the failure
	 * @param description description of the failure
	 * @param failingURL failing URL that caused the error
	 */
	public void onLoadFailed(AbstractAd adView, int errorCode, String description, String failingURL) {
	}

	/** Call back to allow the delegate to cancel or allow a close.
	 * 
	 * @param adView the {@link AbstractAd} related to this callback
	 * @return true if close should occur false otherwise
	 */
	public boolean willClose(AbstractAd adView) {
		return true;
	}

	/** Benign call back for when the ad has closed.
	 * 
	 * @param adView the {@link AbstractAd} related to this callback
	 */
	public void onClosed(AbstractAd adView) {
	}

	/** Call back to allow the delegate to cancel or allow the given action.
	 * 
	 * @param adView the {@link AbstractAd} related to this callback
	 * @param url the URL corresponding to the action that should be launched,
	 * 	as specified by the placement
	 * @return true if action should occur false otherwise
	 */
	public boolean willBeginAction(AbstractAd adView, String url) {
		return true;
	}

	/** Benign call back for when the action launched from the ad has terminated.
	 * 
	 * @param adView the {@link AbstractAd} related to this callback
	 */
	public void onActionFinished(AbstractAd adView) {
	}

	/** Call back to allow the delegate to cancel or allow the given expansion.
	 * 
	 * @param adView the {@link AbstractAd} related to this callback
	 * @param url the URL corresponding to the expansion that should be launched,
	 * 	as specified by the placement
	 * @return true if expansion should occur false otherwise
	 */
	public boolean willExpand(AbstractAd adView, String url) {
		return true;
	}

	/** Benign call back for when the expansion launched from the ad has terminated.
	 * 
	 * @param adView the {@link AbstractAd} related to this callback
	 */
	public void onExpandFinished(AbstractAd adView) {
	}

	/** Call back to allow the delegate to cancel the resizing.
	 * 
	 * @param adView the {@link AbstractAd} related to this callback
	 * @param newSize the requested size
	 * @return true if resize should occur false otherwise
	 */
	public boolean willResize(AbstractAd adView, Rect newSize) {
		return true;
	}

	/** Benign call back for when a resize launched from the ad has terminated.
	 * 
	 * @param adView the {@link AbstractAd} related to this callback
	 */
	public void onResizeFinished(AbstractAd adView) {
	}
}
