/*
 * Shows a view inside a separate InterstitialActivity, either full screen or at layoutRect, with
 * an optional close area in the top right corner. show starts the activity, which hands itself
 * back through onOpen; the activity is then held only weakly while the layout is built around
 * subView. close asks the delegate, whose no-op fallback calls doClose to hide the layout, detach
 * subView and finish the activity. onDestroy detaches subView again and drops the view references,
 * so subView can be shown later.
 */
package com.ralnoro.ia.android.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

public class Interstitial {
    /**
     * Receives visibility, configuration and close events. A delegate that handles close itself
     * decides when doClose runs.
     */
    public interface Delegate {
        void onVisibilityChange(boolean visible);
        void onConfigurationChanged(Configuration newConfiguration);
        void close();
    }

    protected WeakReference<Delegate> delegate = new WeakReference<Delegate>(null);

    /* the following is strongly reference to get the InterstitialActivity started.
     * It is set to null when the interstitial is closed. It is not used otherwise.
     */
    protected Object  strongReference;

	protected ViewGroup view;
    protected View subView;
    private Context parentContext;

    
    private ImageView closeButton;

    /**
     * Size of the square close area, converted to pixels with the activity's density when the
     * layout is built.
     */
    private static final int CLOSE_AREA_SIZE_DIPS = 50;

    protected boolean usesCloseArea = true;
    protected boolean usesCloseIcon = true;

    /**
     * null means full screen. Otherwise its width and height set the layout size and its left and
     * top set the margins, all passed to LayoutParams as pixels.
     */
    public Rect layoutRect = null;
    protected int orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    
    /**
     * Used when the real delegate is gone or was never given. Only close does anything: it closes
     * the interstitial directly.
     */
    protected Delegate benignDelegate = new Delegate() {
        public void onVisibilityChange(boolean visible) { }
        public void onConfigurationChanged(Configuration newConfiguration) {}
        public void close() { doClose(); }
    };


    /**
     * Weak so a finished activity can be collected. It is null before the first open and after
     * onDestroy, which show and doClose check.
     */
    private WeakReference<InterstitialActivity>	activity = new WeakReference<InterstitialActivity>(null);
    
    public Interstitial(View subView, Context parentContext, Object strongReference, Delegate delegate) {
    	this.subView = subView;
    	this.parentContext = parentContext;
    	this.strongReference = strongReference;
    	this.delegate = new WeakReference<Delegate>(delegate);
    }
    
    public Activity getActivity() {
        return activity.get();
    }

    protected Delegate getDelegate() {
        Delegate strongDelegate = delegate.get();
        return strongDelegate != null ? strongDelegate : benignDelegate;
    }
    
    public View getView() {
    	return view;
    }
    
    public boolean isFullScreen() {
    	return layoutRect == null;
    }
    
    /**
     * Valid only while the interstitial is open, because DisplayHelper reads the display from the
     * activity.
     */
    private LayoutParams getCloseLayout() {
    	DisplayHelper displayHelper = new DisplayHelper(this.getActivity());
    	int closeSize = displayHelper.dipsToPixels(CLOSE_AREA_SIZE_DIPS);
        LayoutParams closeLayout = new LayoutParams(closeSize, closeSize);
        closeLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        closeLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        return closeLayout;
    }
    
    protected void setCloseImage() {
    	
    	Activity strongActivity = getActivity();
    	// The close image can only be set once the activity is open with a close area; otherwise
    	// only the flag changes.
    	if (strongActivity == null || closeButton == null) return;
    	
        InputStream stream;

        // The icon is first looked up as a class path resource, then as an app asset. If neither
        // is found, the button has no image but still closes on tap.
        if (usesCloseIcon) {
        	stream = getClass().getClassLoader().getResourceAsStream("com/ralnoro/ia/android/sdk/res/icons/aim_close.png");
            if (stream != null) {
                closeButton.setImageDrawable(new BitmapDrawable(parentContext.getResources(), stream));
            }
            else {
                try {
                    stream = parentContext.getAssets().open("aim_close.png");
                    closeButton.setImageDrawable(new BitmapDrawable(parentContext.getResources(), stream));
                }
                catch(IOException e) {
                    Log.e("Interstitial", "Error loading resources: " + e.getMessage(), e);
                }
            }
            if (stream != null) {
                try { stream.close(); } catch (IOException ignored) { }
            }
        }
        else {
        	closeButton.setImageDrawable(null);
        }
    }

    protected void setUsesCloseIcon(boolean usesCloseIcon) {
        this.usesCloseIcon = usesCloseIcon;
        setCloseImage();
    }

    /**
     * Applied at once when open; otherwise kept for onOpen to apply.
     */
    public void setOrientation(int orientation) {
        this.orientation = orientation;
        if (getActivity() == null) {
            return;
        }
        getActivity().setRequestedOrientation(orientation);
    }

    public void onConfigurationChanged(Configuration newConfiguration) {
        getDelegate().onConfigurationChanged(newConfiguration);
    }
    
    public void show() {

    	// When the interstitial is already open, a second show does nothing.
    	if (getActivity() != null) {
    		// Interstitial is already open
    		return;
    	}
        LaggingActivity.start(parentContext, InterstitialActivity.class, this);
    }
    
	protected void onOpen(InterstitialActivity activity) {
    	
    	// Must be set first, since getCloseLayout and setCloseImage below read the activity.
    	this.activity = new WeakReference<InterstitialActivity>(activity);

        activity.setRequestedOrientation(orientation);

        this.view = new RelativeLayout(activity);

        LayoutParams params = null;
        if (isFullScreen()) {
            params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        } else {
            params = new LayoutParams(layoutRect.width(), layoutRect.height());
            params.leftMargin = layoutRect.left;
            params.topMargin = layoutRect.top;
        }
        view.setLayoutParams(params);

        RelativeLayout contentView = new RelativeLayout(activity);
        // The content layout takes over subView's own layout params, centred, while subView fills
        // the content layout. For example, a subView sized 300 by 250 stays 300 by 250 in the
        // middle of the interstitial.
        RelativeLayout.LayoutParams viewLayout = (RelativeLayout.LayoutParams)subView.getLayoutParams();
        viewLayout.addRule(RelativeLayout.CENTER_IN_PARENT);
        contentView.setLayoutParams(viewLayout);
        LayoutParams layout = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        subView.setLayoutParams(layout);
        contentView.addView(subView);
        view.addView(contentView);
        
        // The close button is added after subView, so it is drawn on top of it.
        if (usesCloseArea) {
	        closeButton = new ImageView(activity);
	        closeButton.setScaleType(ImageView.ScaleType.FIT_XY);
	        closeButton.setLayoutParams(getCloseLayout());
	        setCloseImage();
	        closeButton.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	                close();
	            }
	        });
	        contentView.addView(closeButton);
        }
    }

	/**
	 * Goes through the delegate so the owner can run its own close steps; with the fallback
	 * delegate this is doClose.
	 */
	public void close() {
		getDelegate().close();
	}
	
	public void doClose() {

		// Does nothing when the interstitial is not open, so repeated closes are harmless.
		Activity strongActivity = getActivity();
		if (strongActivity == null) return;
		
		view.setVisibility(ViewGroup.INVISIBLE);
		
		// Only while subView sits in the content layout inside view: a delegate may already have
		// put it back into its own container.
		if (subView.getParent() != null && subView.getParent().getParent() == view) {
			((ViewGroup) subView.getParent()).removeView(subView);
		}
		
        strongActivity.finish();
        
        strongReference = null;
        
		
    }

	/**
	 * Detaches subView from the content layout so it can be shown again, and drops references to
	 * the finished activity's views.
	 */
	protected void onDestroy() {
		
        // Same check as in doClose, so if doClose already detached subView, or a delegate
        // reattached it elsewhere, nothing is removed here.
        if (subView.getParent() != null && subView.getParent().getParent() == view) {
        	((ViewGroup) subView.getParent()).removeView(subView);
        }
        
        activity.clear();
        view = null;
        closeButton = null;
        
		
	}
	protected void onVisibilityChange(boolean visible) {
		
		getDelegate().onVisibilityChange(visible);
	}

	
}
