package com.ralnoro.mkt.mobile.sdk.iam;

import android.content.Context;
import android.widget.LinearLayout;

import com.ralnoro.mkt.mobile.sdk.domain.PushData;

/**
 * Base for in-app message views; the constructor ignores the push data and graphic name, so each
 * subclass builds its own layout from them.
 */
public class BaseRootView extends LinearLayout {
	public interface InAppActionListener {
		/**
		 * Called when the in-app message view is touched
		 *
		 * @param baseRootView The view where the in-app message is being displayed
		 * @param event        The event associated with the touched message element
		 * @param link         The URL associated with the touched message element
		 */
		void onInAppMessageAction(BaseRootView baseRootView, String event, String link);

		/**
		 * Called when the in-app message is dismissed without an action
		 */
		void onInAppMessageDismiss();
	}

	/**
	 * Null until a listener is set; subclasses must check for null before notifying it.
	 */
	protected InAppActionListener inAppActionListener;

	public BaseRootView(Context context, PushData pushData, String graphicFileName) {
		super(context);
	}

	public void setInAppActionListener(InAppActionListener inAppActionListener) {
		this.inAppActionListener = inAppActionListener;
	}
}
