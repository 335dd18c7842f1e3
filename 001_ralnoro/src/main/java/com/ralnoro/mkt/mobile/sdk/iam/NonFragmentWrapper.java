/*
 * Hosts an in-app message panel over the content of an Activity that does not use the Jetpack
 * fragment path. The constructor picks a large or a small panel from the message template and
 * registers itself as that panel's listener. The back key, a tap on the shaded area, and the
 * panel's action or dismiss callbacks all detach this view from its parent and then pass the event
 * on to the listener set through setInAppActionListener.
 */
package com.ralnoro.mkt.mobile.sdk.iam;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.RelativeLayout;

import com.ralnoro.mkt.mobile.sdk.domain.PushData;
import com.ralnoro.mkt.mobile.sdk.util.ImageHandler;

public class NonFragmentWrapper extends ShadeView implements BaseRootView.InAppActionListener {
    private static final String TAG = NonFragmentWrapper.class.getSimpleName();

    /**
     * Tag to identify an existing in-app wrapper view.
     */
    public static final Object TAG_NON_FRAGMENT_WRAPPER = NonFragmentWrapper.class.getName() + ".TAG_NON_FRAGMENT_WRAPPER";

    /**
     * Receives forwarded events; while it is null, events only remove the view.
     */
    private BaseRootView.InAppActionListener inAppActionListener;

    public void setInAppActionListener(BaseRootView.InAppActionListener inAppActionListener) {
        this.inAppActionListener = inAppActionListener;
    }

    private PushData pushData = null;
    private String localgraphicFile = null;

    public NonFragmentWrapper(Activity activity, PushData pushData, String localgraphicFile) {
        super(activity);

        // dismiss on back key
        setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Back is consumed so it closes the message instead of leaving the Activity; all
                // other keys pass through.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    // dismiss shade view
                    dismissInApp();
                    return true;
                } else {
                    // All other key funcions will work normally
                    return false;
                }
            }
        });

        // set this view to an ID that can be used for non-fragment in-app lifecycle management
        setId(View.generateViewId());
        // Marks this view with the shared wrapper tag; the generated id set just above is what
        // MobileMessageHelper stores.
        setTag(TAG_NON_FRAGMENT_WRAPPER);

        this.pushData = pushData;
        this.localgraphicFile = localgraphicFile;


        BaseRootView innerPanel = null;
        // The large panel is 320 by 480 in portrait and 480 by 320 in landscape, passed through
        // ImageHandler.pixelsToDip.
        if ("creative.mobileInAppMessage.large".equals(pushData.template)) {
            innerPanel = new LargeIAMRootView(activity, pushData, localgraphicFile);
            RelativeLayout.LayoutParams panelParams;
            if(activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                panelParams = new RelativeLayout.LayoutParams(
                        ImageHandler.pixelsToDip(activity, 320),
                        ImageHandler.pixelsToDip(activity, 480));

            } else {
                panelParams = new RelativeLayout.LayoutParams(
                        ImageHandler.pixelsToDip(activity, 480),
                        ImageHandler.pixelsToDip(activity, 320));
            }

            // The centring rules keep the large panel in the middle of the shade.
            panelParams.addRule(RelativeLayout.CENTER_VERTICAL);
            panelParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            panelParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            innerPanel.setLayoutParams(panelParams);
        } else if ("creative.mobileInAppMessage.small".equals(pushData.template)) {
            innerPanel = new SmallIAMRootView(activity, pushData, localgraphicFile);

            RelativeLayout.LayoutParams panelParams;
            panelParams = new RelativeLayout.LayoutParams(
                    ImageHandler.pixelsToDip(activity, 360),
                    ImageHandler.pixelsToDip(activity, 76));

            panelParams.addRule(ALIGN_PARENT_BOTTOM);
        }

        // dismiss IAM view when this view is clicked
        // shade layout surrounds in app view. Click or touch events in this shaded area will
        // dismiss the message.
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissInApp();
            }
        });

        // An unrecognised template leaves no panel, so only the empty shade is added.
        if (innerPanel != null) {
            innerPanel.setInAppActionListener(this);
            addView(innerPanel);
        }
    }

    public void dismissInApp() {
        // The view is detached first, so the listener runs after the message is already off
        // screen.
        removeView();

        // force out event on dismiss in app
        if (inAppActionListener != null) {
            inAppActionListener.onInAppMessageDismiss();
        }
    }

    @Override
    public void onInAppMessageAction(BaseRootView baseRootView, String event, String link) {
        // Actions close the message the same way before the action is forwarded.
        removeView();

        if (inAppActionListener != null) {
            inAppActionListener.onInAppMessageAction(baseRootView, event, link);
        }
    }

    @Override
    public void onInAppMessageDismiss() {
        removeView();

        if (inAppActionListener != null) {
            inAppActionListener.onInAppMessageDismiss();
        }
    }

    /**
     * Utility method for use by library to easily remove in-app view shown using non-fragment
     * UI container.
     */
    private void removeView() {
        // Checking the parent makes a repeated call harmless: once removed, getParent() is null
        // and nothing happens.
        ViewParent parent = getParent();
        if(parent instanceof ViewGroup)
        {
            ((ViewGroup)parent).removeView(this);
        }
    }
}
