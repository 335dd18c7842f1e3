package com.ralnoro.mkt.mobile.sdk.iam;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

/**
 *
 * API to common methods for Fragment implementations that display in-app messaging content.
 */
public interface InAppFragmentInterface {
	/**
	 * Sets the listener that is notified of in-app message actions and dismissals.
	 * @param inAppActionListener the listener to notify.
	 */
	void setInAppActionListener(BaseRootView.InAppActionListener inAppActionListener);
	/**
	 * Set the arguments to this in app fragment.
	 * Expected keys and values are:
	 * ARG_BMP_PARCEL:  value should be string/file name.
	 * ARG_PUSH_DATA: value should be string/push data json.
	 * @param args bundle with keys and values.
	 */
	void setArguments(Bundle args);
	/**
	 * Key whose value is the graphic's file name, a string, not a parcelled bitmap.
	 */
	String ARG_BMP_PARCEL = "bmp_parcel";
	/**
	 * Key whose value is the push data as JSON, parsed into PushData when the view is built.
	 */
	String ARG_PUSH_DATA = "push_data";
	/**
	 * Tag passed to FragmentManager when showing, so a shown message can be found again under this
	 * tag.
	 */
	String MM_FRAGMENT_TAG = "sas.mobile.message.tag";
	/**
	 * Shows this in app fragment in given fragment manager.
	 * @param fragmentManager used to show this fragment dialog.
	 */
	void showInAppFragment(FragmentManager fragmentManager);
	/**
	 * Dismisses this in app fragment.
	 */
	void dismissInAppFragment();
}
