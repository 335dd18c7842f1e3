/*
 * Hosts an MRAID web view that fills this layout, and turns its load and lifecycle events into
 * AdDelegate callbacks about this ad. load resets the loaded flags and the FCID, then hands the
 * request URL to the web view. When the web view reports the page, the inner delegate reads the
 * FCID marker from the HTML, records whether a default placement came back, and reports the load
 * as loaded, default-loaded or failed. Most other public methods pass straight through to the web
 * view. Subclasses can reject content through processAdHTML and react to close-button changes
 * through useCustomClose.
 */
package com.ralnoro.ia.android.sdk;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.ralnoro.mkt.mobile.sdk.server.MidtierServicesException;
import com.ralnoro.mkt.mobile.sdk.util.SLog;

import java.lang.ref.WeakReference;
import java.text.NumberFormat;

public abstract class AbstractAd extends RelativeLayout {

	@SuppressWarnings("unused")
	private	final String		TAG = AbstractAd.class.getSimpleName();
	
	
	protected MRAIDWebView		mraidView;
	/**
	 * Receives every web view event. It is created before the web view in initView because the web
	 * view is constructed with it.
	 */
	private AdMRAIDWebViewDelegate mraidViewDelegate;

	private boolean				loaded = false;
	private boolean				defaultLoaded = false;
	private Integer				fcid = null;

	/**
	 * Held weakly so the ad does not keep the caller's listener alive; getDelegate falls back to
	 * benignDelegate once the reference is cleared or if it was never set.
	 */
	protected WeakReference<AdDelegate>	delegate = new WeakReference<AdDelegate>(null);
	protected AdDelegate					benignDelegate = new AdDelegate();
	
	private	boolean				isUseLocalResources = false;
	
	private	String				localResourcesPath;
	
	public AbstractAd(Context context) {
		super(context);
		initView(context);
	}
	
	public AbstractAd(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public AbstractAd(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	/**
	 * Shared by all three constructors, so each instance gets its delegates, fill-parent layout
	 * params and one child web view.
	 */
	private void initView(Context context) {

		Log.d(AbstractAd.class.getSimpleName(), "Initializing AbstractAd");
		
		benignDelegate = new AdDelegate();

		mraidViewDelegate = new AdMRAIDWebViewDelegate();
		
		this.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT));
		
		createMraidView(context);

	}
	
	private void createMraidView(Context context) {
		mraidView = new MRAIDWebView(context, mraidViewDelegate);
		addView(mraidView);		
	}
	
	/**
	 * When disabled, the path is dropped whatever was passed, and the new setting is pushed to the
	 * web view so later loads use it.
	 */
	public void useLocalResources(boolean isUseLocalResources, String localResourcesPath) {
		this.isUseLocalResources = isUseLocalResources;
		if (!this.isUseLocalResources) {this.localResourcesPath = null;}
		else this.localResourcesPath = localResourcesPath;
		if (mraidView != null) {mraidView.setupUseLocalResources(this.isUseLocalResources, this.localResourcesPath);}
	}
	public void useLocalResources(boolean isUseLocalResources) {
		useLocalResources(isUseLocalResources, null);
	}

	/**
	 * Never returns null: with no live delegate, the no-op AdDelegate answers, and its will
	 * methods all return true, so closes, actions, expansions and resizes go ahead.
	 */
	public AdDelegate getDelegate() {
		AdDelegate strongDelegate = delegate.get();
		return strongDelegate != null ? strongDelegate : benignDelegate;
	}

	public void setDelegate(AdDelegate delegate) {
		this.delegate = new WeakReference<AdDelegate>(delegate);
	}

	public Activity getParentActivity() {
		return mraidView.getActivity();
	}
	
	public void onVisibilityChange(boolean newVisible) {
		mraidView.onVisibilityChange(newVisible);
	}

	public WebView getWebView() {
		return mraidView.webView;
	}
	
    public void setScale(int percent) {
    	mraidView.webView.setInitialScale(percent);
    }

	public String executeJavaScript(String javaScriptWithFunction, String jsStringExpression) {
		return mraidView.executeJavaScript(javaScriptWithFunction, jsStringExpression);
	}
	
	public Integer fcid() {
		return fcid; // could be null or -1 if un-parsable
	}
	
	public boolean isLoaded() {
		return loaded;
	}

	public boolean isDefaultLoaded() {
		return defaultLoaded;
	}
	
	/**
	 * Clearing the state first means isLoaded, isDefaultLoaded and fcid read as unloaded until the
	 * web view calls back for this request. The request's toString is its full URL.
	 */
	public void load(AdRequest adRequest) {
		defaultLoaded = false;
		loaded  = false;
		fcid = null;

		mraidView.load(adRequest.toString());
	}
	
	protected void closeView() {
		
	}
	
	public void close() {
        mraidView.close();
	}

	protected void useCustomClose(boolean useCustomClose) {
		
	}
	
	public boolean isActionInBrowser() {
		return mraidView.isActionInBrowser();
	}
	
	public void setActionInBrowser(boolean actionInBrowser) {
		mraidView.setActionInBrowser(actionInBrowser);
	}

	public boolean isActionInProgress() {
        return mraidView.isActionInProgress();
	}
	
	public Activity getActionActivity() {
        return mraidView.getActionActivity();
	}

	public void cancelAction() {
		mraidView.cancelAction();
	}

	/**
	 * Hook run on each non-default page before onLoaded is reported. Any result other than success
	 * turns the load into onLoadFailed, with the result's ordinal as the code and its toString as
	 * the description.
	 */
	protected TagProcessResult processAdHTML(String html) {
		return TagProcessResult.success;
	}
	
	/**
	 * Adapts MRAIDWebView callbacks to AdDelegate ones, replacing the web view argument with the
	 * enclosing ad so listeners receive AbstractAd.this.
	 */
	private class AdMRAIDWebViewDelegate implements MRAIDWebView.Delegate {

		public void onLoaded(MRAIDWebView mraidView) {

	        String adContents = mraidView.htmlContent();
			
			// A page carrying a negative or zero FCID counts as a default placement. It is
			// reported through onDefaultLoaded only, leaving loaded false and fcid null.
			defaultLoaded = adContents.contains("/FCID=-") || adContents.contains("/FCID=0");

			if (defaultLoaded) {
				getDelegate().onDefaultLoaded(AbstractAd.this);
				return;
			}
			// Reached only for non-default content, so this sets loaded to true.
			loaded = !defaultLoaded;

			int fcIDPos = adContents.indexOf("/FCID=");
			if (fcIDPos >= 0) {
				try {
					// NumberFormat parses the leading integer after the marker and ignores what
					// follows, so "/FCID=1234/x" gives 1234. Text that does not start with a
					// number throws and is recorded as -1, and so is a page without the marker.
					NumberFormat nf = NumberFormat.getIntegerInstance();
					Number n  = nf.parse(adContents.substring(fcIDPos + "/FCID=".length()));
					fcid = n.intValue();
				} catch (Exception e) {
					fcid = -1;
				}
			} else {
				fcid = -1;
			}

			TagProcessResult processResult = processAdHTML(adContents);
			if(processResult != TagProcessResult.success){
				getDelegate().onLoadFailed(AbstractAd.this, processResult.ordinal(), processResult.toString(), null);
			} else {
				getDelegate().onLoaded(AbstractAd.this);
			}
		}
		
		public void onLoadFailed(MRAIDWebView mraidView, int errorCode, String description, String failingURL) {
			getDelegate().onLoadFailed(AbstractAd.this, errorCode, description, failingURL);
		}
		
		public void useCustomClose(MRAIDWebView mraidView, boolean useCustomClose) {
			AbstractAd.this.useCustomClose(useCustomClose);
		}

		public boolean willClose(MRAIDWebView mraidView) {
			return getDelegate().willClose(AbstractAd.this);
		}

		public void onClosed(MRAIDWebView mraidView) {
			getDelegate().onClosed(AbstractAd.this);
		}

		public boolean willBeginAction(MRAIDWebView mraidView, String URLString) {
			return getDelegate().willBeginAction(AbstractAd.this, URLString);
		}

		public void onActionFinished(MRAIDWebView mraidView) {
			getDelegate().onActionFinished(AbstractAd.this);
		}

		public boolean willExpand(MRAIDWebView mraidView, String URLString) {
			return getDelegate().willExpand(AbstractAd.this, URLString);
		}

		public void onExpandFinished(MRAIDWebView mraidView) {
			getDelegate().onExpandFinished(AbstractAd.this);
		}

		public boolean willResize(MRAIDWebView mraidView, Rect newSize) {
			return getDelegate().willResize(AbstractAd.this, newSize);
		}

		public void onResizeFinished(MRAIDWebView mraidView) {
			getDelegate().onResizeFinished(AbstractAd.this);
		}
	}
	
	/**
	 * Reports a midtier failure to the delegate on behalf of adToGet. A 404 becomes "Spot Not
	 * Found"; any other code passes the server message prefixed with ": ", or an empty description
	 * when there is no message.
	 */
	protected void handleError(MidtierServicesException e, AbstractAd adToGet, String TAG){
		SLog.e(TAG, "Error fetching ad redirect.");
		int errorCode = e.getErrorData().getCode();
		if(errorCode==404){			
			getDelegate().onLoadFailed(adToGet, errorCode, "Spot Not Found", null);
		}else{
			String errorMessage = e.getErrorData().getMessage();
			getDelegate().onLoadFailed(adToGet, errorCode, errorMessage!=null? ": "+errorMessage:"", null);
		}
	}

}
