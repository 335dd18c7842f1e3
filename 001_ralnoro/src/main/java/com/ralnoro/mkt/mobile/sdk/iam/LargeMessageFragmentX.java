package com.ralnoro.mkt.mobile.sdk.iam;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.ralnoro.mkt.mobile.sdk.InternalSingleton;
import com.ralnoro.mkt.mobile.sdk.domain.PushData;
import com.ralnoro.mkt.mobile.sdk.util.ImageHandler;

/**
 * A DialogFragment styled to function as a large in-app message, as opposed to a docked message.
 * This flavor uses the AndroidX Fragment library.
 */
public class LargeMessageFragmentX extends DialogFragment implements BaseRootView.InAppActionListener, InAppFragmentInterface{
	private static final String TAG = LargeMessageFragmentX.class.getSimpleName();

	private PushData pushData;
	private LargeIAMRootView rootLayout;

	private BaseRootView.InAppActionListener inAppActionListener;

    /**
     * Fixes the panel size on each resume, 320x480 in portrait or 480x320 in landscape, converted
     * through pixelsToDip.
     */
    @Override
    public void onResume() {
        super.onResume();
        if(rootLayout != null){
            FrameLayout.LayoutParams panelParams;
            if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                panelParams = new FrameLayout.LayoutParams(ImageHandler.pixelsToDip(getActivity(), 320), ImageHandler.pixelsToDip(getActivity(), 480));
            } else {
                panelParams = new FrameLayout.LayoutParams(ImageHandler.pixelsToDip(getActivity(), 480), ImageHandler.pixelsToDip(getActivity(), 320));
            }
            rootLayout.setLayoutParams(panelParams);
        }
    }

    @Override
	public void setInAppActionListener(BaseRootView.InAppActionListener inAppActionListener) {
		this.inAppActionListener = inAppActionListener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// Must be requested before the dialog content is set, which happens after this method
		// returns.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		return dialog;
	}

	/**
	 * Builds the dialog's root UI.
	 *
	 * @param inflater           The LayoutInflater used to instantiate the view hierarchy
	 * @param container          The ViewGroup used for this DialogFragment
	 * @param savedInstanceState A Bundle with data previously saved with onSaveInstanceState
	 * @return The root UI View
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Transparent window background so only the view's own background and border are visible.
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
		// Reuses pushData once parsed; arguments must hold ARG_PUSH_DATA or getArguments/fromJson
		// will fail here.
		if (pushData == null) {
			pushData = InternalSingleton.get().getJsonHandler().fromJson(getArguments().getString(ARG_PUSH_DATA), PushData.class);
		}
        String graphicFileName = getArguments().getString(ARG_BMP_PARCEL);
        rootLayout = new LargeIAMRootView(getActivity(), pushData, graphicFileName);
		// The fragment listens to its own view and forwards events outward, then dismisses.
		rootLayout.setInAppActionListener(this);
		return rootLayout;
	}

	/**
	 * A callback that optionally fires when the user touches outside the message panel.
	 *
	 * @param dialog The current Dialog instance
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		// Back press or outside touch is reported as a dismissal without an action.
		if (inAppActionListener != null) {
			inAppActionListener.onInAppMessageDismiss();
		}
		super.onCancel(dialog);
	}

	@Override
	public void onInAppMessageAction(BaseRootView baseRootView, String event, String link) {
		if (inAppActionListener != null) {
			inAppActionListener.onInAppMessageAction(baseRootView, event, link);
		}
		// Dismisses after notifying, so the listener sees the action before the dialog closes.
		dismiss();
	}

	@Override
	public void onInAppMessageDismiss() {
		if (inAppActionListener != null) {
			inAppActionListener.onInAppMessageDismiss();
		}
		dismiss();
	}

	@Override
	public void showInAppFragment(FragmentManager fragmentManager) {
		this.show(fragmentManager, MM_FRAGMENT_TAG);
	}

	@Override
	public void dismissInAppFragment() {
		// Dismissing from code also reports onInAppMessageDismiss, same as a user dismissal.
		if(inAppActionListener != null){
			inAppActionListener.onInAppMessageDismiss();
		}
		dismiss();
	}

}
