package com.ralnoro.ia.android.sdk;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ralnoro.mkt.mobile.sdk.InternalSingleton;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.List;

/**
 * This control hosts a "MRAID" ad.
 * The ad is not immediately loaded when instantiating the object.
 * The "load(URL)" method triggers loading of the ad creative specified by the URL.
 * Interactions with the ad occur through a Delegate class.
 *
 * External classes adopt the Delegate protocol to receive notification of actions taken
 * by the ad.
 */


public class MRAIDWebView extends RelativeLayout {
	// Optional local asset location used as the base URL for loaded ad content.
	private boolean isUseLocalResources;
	private String localResourcesPath;

	protected class MRAIDNotLoaded extends WebViewClient implements MRAIDState
	{
		/**
		 * begun makes beginFromState run only on the first entry. When a nested wrapper hands
		 * control back through setState, the former state is entered again but only reinstalls
		 * itself as WebViewClient. Its interstitial, views or loader are not rebuilt.
		 */
		private boolean begun;
		MRAIDNotLoaded()
		{
			begun = false;
		}
		protected void beginFromState(final MRAIDState fromState) {}

		// MRAIDState
		@Override
		public void enterFromState(final MRAIDState fromState)
		{
			// Set our client - subclasses will override appropriately.
			webView.setWebViewClient(this);
			if (!begun)
			{
				begun = true;
				beginFromState(fromState);
			}
		}

		// MRAIDState
		@Override
		public Activity getHostActivity()
		{
			return (Activity)webView.getContext();
		}

		// MRAIDState
		@Override
		public void showInterstitially(final Activity parentActivity, final Object strongReference)
		{
			// Default behavior is to do nothing.
		}

		protected MRAIDState closeState()
		{
			return this;
		}

		protected void doClose()
		{
			setState(closeState());
		}

		protected boolean willClose()
		{
			return true;
		}

		// MRAIDState
		@Override
		public void close()
		{
			if (willClose())
			{
				doClose();
			}
		}

		// MRAIDState
		@Override
		public void expand(final String urlToLoad)
		{
			// Default behavior is to do nothing.
		}

		// MRAIDState
		@Override
		public void setUseCustomClose(final boolean useCustomClose)
		{
			// Default behavior is to do nothing.
		}

		// MRAIDState
		@Override
		public void resize()
		{
			// Default behavior is to do nothing.
		}

		// MRAIDState
		@Override
		public void onOrientationPropertiesChanged()
		{
			// Default behavior is to do nothing.
		}

		// MRAIDState
		@Override
		public void onPositionChanged()
		{
			// Default behavior is to do nothing.
		}

		// MRAIDState
		@Override
		public void openLink(final String destinationUrl)
		{
			// Default behavior is to do nothing.
		}

		// MRAIDState
		@Override
		public void closeLink()
		{
			// Default behavior is to do nothing.

		}

		// MRAIDState
		@Override
		public Activity getLinkHostActivity()
		{
			// Default is used when in only a single state.
			return null;
		}

		// MRAIDState
		@Override
		public String htmlContent()
		{
			return null;
		}

		// MRAIDState
		@Override
		public void receiveJSString(final String response)
		{
		}

		// MRAIDState
		@Override
		public String executeJavaScript(final String preamble, final String jsExpression)
		{
			return null;
		}

		// MRAIDState
		@Override
		public String mraidStateValue() { return ""; }

		// WebViewClient

		//
		// All ui thread work is performed via a call to one of these processing methods.
		// runInUI and postToUI differ with respect to synchronization - both are required.
		//
		protected final void runInUI(final Runnable processing)
		{
			// runOnUiThread runs at once when already on the UI thread. postToUI always queues
			// behind pending work.
			final Activity parentActivity = getActivity();
			parentActivity.runOnUiThread(processing);
		}

		protected final void postToUI(final Runnable processing)
		{
			uiHandler.post(processing);
		}

		@SuppressLint("NewApi")
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
			// Any request whose URL ends in mraid.js, from any host, gets the bundled script. A
			// null response lets the WebView load the URL normally.
			if (request.getUrl().toString().endsWith("mraid.js")) {
				return mraidJavaScript();
			}
			return null;
		}

		@SuppressLint("NewApi")
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
		{
			// Intercept mraid:// URLs and process them as MRAID commands.
			final Uri uri = request.getUrl();
			final String scheme = uri.getScheme();
			if (scheme.equals("mraid")) {
				final String command = uri.getHost();
				final List<String> parameters = uri.getPathSegments();
				postToUI(new Runnable() {
					@Override
					public void run() {
						processMraidCommand(command, parameters);
					}
				});
				return true;
			}
			return false;
		}
	}

	/**
	 * Builds the base URL for loadDataWithBaseURL: either the asset folder or just the scheme and
	 * host of the remote ad URL.
	 */
	private String composeResourcePath(boolean useLocalRes, String localPath, String urlForNoLocalRes) {
		if (!useLocalRes) {
			String baseUrlString = urlForNoLocalRes;
			if (baseUrlString != null) {
				int cut = baseUrlString.indexOf("://");
				if (cut == -1) {
					int cutFinal = baseUrlString.indexOf("/");
					if (cutFinal == -1) {
						baseUrlString = "";
					} else {
						baseUrlString = baseUrlString.substring(0, cutFinal);
					}
				} else {
					int cutFinal = baseUrlString.indexOf("/", cut + 3);
					if (cutFinal > -1) {
						baseUrlString = baseUrlString.substring(0, cutFinal);
					}
				}
			}
			return baseUrlString;
		} else {
			String baseURL = "file:///android_asset/";

			if (localPath == null || localPath.isEmpty()) {
				return baseURL;
			}

			String fullPath = baseURL;
			if (localPath.startsWith("/")) {
				String partialPath = localPath.substring(1);
				if (partialPath != null) {
					fullPath = baseURL + partialPath;
				}
			} else {
				fullPath = baseURL + localPath;
			}
			return fullPath;
		}
	}

	protected class MRAIDLoading extends MRAIDNotLoaded implements ContentLoadingTask.ContentLoadingListener
	{
		private final String url;
		private MRAIDState successState;
		private ContentLoadingTask contentTask;
		private boolean errorLoading;

		MRAIDLoading(final String sourceUrl, final MRAIDState successState)
		{
			this.errorLoading = false;
			this.url = sourceUrl;
			this.successState = successState;
		}

		@Override
		protected void beginFromState(final MRAIDState fromState) {
			// Stops the previous page and clears mraidLoaded, so no bridge messages reach the new
			// page before its own mraid.js reports. numTraces restarts per load.
			webView.stopLoading();

			numTraces=0;
			mraidLoaded = false;

			// In parallel, load the webpage.
			innerHTML="";
			// Content is fetched off the UI thread with the shared user agent. The outcome arrives
			// in loadComplete.
			contentTask = new ContentLoadingTask(url, userAgent, this);
			Thread t = new Thread(contentTask);
			t.start();
		}

		@Override
		protected MRAIDState closeState()
		{
			// Closing during loading returns to not loaded rather than hidden.
			return new MRAIDNotLoaded();
		}

		@Override
		protected void doClose()
		{
			if (contentTask != null) {
				contentTask.cancel();
				contentTask = null;
			}
			super.doClose();
		}

		// MRAIDState
		@Override
		public String mraidStateValue()
		{
			return "loading";
		}

		//
		//
		//

		protected void onLoadFailed(final int errorCode, final String description, final String failedUrl)
		{
			getDelegate().onLoadFailed(MRAIDWebView.this, errorCode, description, failedUrl);
		}

		@Override
		public void onPageFinished(WebView view, String urlString) {
			super.onPageFinished(view, urlString);
			// Once an error was reported, the page finishing does not promote the view to the
			// success state.
			if (errorLoading) {
				return;
			}

			postToUI(new Runnable() {
				public void run() {
					try {
						// The state must leave "loading" before mraidSdkReady, which returns early
						// while loading. sdkReady also waits for mraid.js to report "loaded", so
						// whichever of the two events comes second actually sends it.
						setState(successState);
						successState = null;

						mraidSdkReady();
						getDelegate().onLoaded(MRAIDWebView.this);
					} catch (final Exception ex) {
						Log.w(MRAIDLoading.class.getSimpleName(), "Error processing page finished event: " +
								ex.getClass().getSimpleName() + " " +ex.getMessage());
					}
				}
			});
		}

		@SuppressLint("NewApi")
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			super.onReceivedError(view, request, error);
			if (errorLoading) {
				return;
			}

			// Only the first error of a load is passed to the delegate.
			errorLoading = true;

			final int errorCode = error.getErrorCode();
			final String description = error.getDescription().toString();
			final String failedUrl = request.getUrl().toString();
			runInUI(new Runnable() {
				public void run() {
					try {
						onLoadFailed(errorCode, description, failedUrl);
					} catch (final Exception ex) {
						Log.w(MRAIDLoading.class.getSimpleName(), "Error processing page error: " +
								ex.getClass().getSimpleName() + " " +ex.getMessage());
					}
				}
			});
		}

		//
		// ContentLoadingListener
		//

		@Override
		public void loadComplete(final String content, final String message)
		{
			// The result is posted to the UI thread because the content task runs on its own
			// thread and the WebView is driven from the UI thread.
			postToUI(new Runnable() {
				public void run() {
					// if content is null or empty consider the page could not be loaded.
					if (content==null || content.isEmpty())
					{
						// Null or empty content is reported with code 999.
						onLoadFailed(999, "Ad html could not be loaded", url);
					}
					// content not null:
					// consider this as a failure if message not null
					else if (message!=null)
					{
						// A non-null message fails the load with code 998 even when content
						// arrived.
						onLoadFailed(998, message, url);
					}
					else
					{
						// The global InternalSingleton setting takes precedence. When it is on,
						// the path passed to setupUseLocalResources is not used.
						if (InternalSingleton.get().isUseLocalResourcesForSpots()) {
							String apolloLocalResourcesPath = InternalSingleton.get().getLocalResourcesPathForSpots();
							String composedUrl = composeResourcePath(InternalSingleton.get().isUseLocalResourcesForSpots(), apolloLocalResourcesPath, url);
							webView.loadDataWithBaseURL(composedUrl, content, "text/html", "UTF-8", null);
						} else {
							String composedUrl = composeResourcePath(isUseLocalResources, localResourcesPath, url);
							webView.loadDataWithBaseURL(composedUrl, content, "text/html", "UTF-8", null);
						}
					}
				}
			});
		}
	}

	protected class MRAIDLoaded extends MRAIDNotLoaded
	{
		/**
		 * 3 * 1,000,000,000 ns = 3 s, compared against System.nanoTime differences.
		 */
		private static final long jsTimeout = 3 * 1000000000L;	// 3 secs
		/**
		 * Both fields are volatile because receiveJSString arrives on the JavaScript bridge thread
		 * while executeJavaScript waits on another thread.
		 */
		private volatile boolean waitingForJs = false;
		private volatile String jsString;	// response from JS communication
		protected MRAIDLoaded()
		{
		}

		@Override
		protected MRAIDState closeState()
		{
			return new MRAIDHidden();
		}

		// MRAIDState

		@Override
		public void openLink(final String destinationUrl)
		{
			final Uri destinationUri = Uri.parse(destinationUrl);
			final String scheme = destinationUri.getScheme();

			// Give the application an opportunity to prevent the action.
			boolean actionCanBegin = getDelegate().willBeginAction(MRAIDWebView.this, destinationUrl);
			if (actionCanBegin)
			{
				// sms and tel need both the static switch and telephony hardware.
				if ("sms".equals(scheme))
				{
					if (supportsSMSText())
					{
						openLinkExternally("open", destinationUri);
					}
					else
					{
						mraidError("open", "SMS text feature is disabled.");
					}
				}
				else if ("tel".equals(scheme))
				{
					if (supportsTelephone())
					{
						openLinkExternally("open", destinationUri);
					}
					else
					{
						mraidError("open", "Telephone feature is disabled.");
					}
				}
				else
				{
					// Schemes other than http and https always go to an external activity.
					boolean openInBrowser = actionInBrowser;
					// Open in browser always for urls other than http or https.
					if (!"http".equals(scheme) && !"https".equals(scheme))
					{
						openInBrowser = true;
					}
					if (openInBrowser)
					{
						openLinkExternally("open", destinationUri);
					}
					else
					{
						setState(new MRAIDLinkOpened(destinationUrl));
					}
				}
			}
		}

		@Override
		public String htmlContent()
		{
			return innerHTML;
		}

		@Override
		public void receiveJSString(final String response)
		{
			jsString = response;
			waitingForJs = false;
		}

		@Override
		public String executeJavaScript(final String preamble, final String jsExpression)
		{

			// Execute JavaScript: The expression result comes back as a post to the jsBridge parameter receiveJSString.
			// This is all done synchronously.  Once a response is received (jsString), it is passed back to the caller.
			long startTime = System.nanoTime();

			// Create the actual programmed JS, attaching the desired response from jsExpression.
			String jsToExecute = preamble == null ? "" : preamble + "\n";
			// Example: preamble "a=1" with expression "a+1" becomes "try {
			// a=1\n\nwindow.SASIA_MRAID.receiveJSString(a+1) } catch(sasiaJsError) {
			// ...receiveJSString(\"ERROR\") }". A throwing script answers "ERROR" rather than
			// leaving the caller waiting.
			String jsExpressionToUse = jsExpression == null ? "" : jsExpression;
			jsToExecute += "\nwindow.SASIA_MRAID.receiveJSString(" + jsExpressionToUse + ")";

			// Wrap the whole execution in a try/catch whereby we know we always get a respond back to the native side.
			jsToExecute = "try { " + jsToExecute + " } catch(sasiaJsError) { window.SASIA_MRAID.receiveJSString(\"ERROR\") }";

			// Scalar response.
			Log.d("MRAIDWebView", "JS to execute: " + jsToExecute);

			// The reply slot is cleared and the flag set before loadUrl, so a fast reply from the
			// bridge thread is not wiped out by the reset.
			jsString = null;
			waitingForJs = true;
			webView.loadUrl("javascript:" + jsToExecute);

			// Wait for one of two things to happen...
			// A post from JS indicating completion, back to the appropriate handler here in the mraid state.
			//   receiveJsString passes back jsString, which must be non-null and valid.
			// A timeout (will be less than a typical ANR timeout).
			while (waitingForJs)
			{
				long elapsedTime = System.nanoTime() - startTime;
				if (elapsedTime > jsTimeout)
				{
					Log.d(MRAIDWebView.class.getSimpleName(), "Timeout waiting for JS execution.");
					// We timed out.
					webView.stopLoading();  // Ends any pending JS.
					waitingForJs = false;
					break;
				}
				// The calling thread is blocked and polls every 500 ms. A reply is noticed up to
				// half a second late, and the 3 s timeout can stretch to about 3.5 s. After a
				// timeout null is returned.
				SystemClock.sleep(500);
			}

			return jsString;
		}

		// WebViewClient

		@SuppressLint("NewApi")
		@Override
		public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request)
		{
			// MRAID commands are handled by the base class. Any other navigation becomes openLink
			// and is cancelled, so the ad page itself never navigates away.
			boolean result = super.shouldOverrideUrlLoading(view, request);
			if (result)
			{
				return result;
			}

			// Otherwise, any normal loading of URL (outside of mraid://) becomes an open().
			openLink(request.getUrl().toString());
			return true;
		}
	}

	protected class MRAIDHidden extends MRAIDLoaded
	{
		protected MRAIDHidden()
		{
		}

		@Override
		protected MRAIDState closeState()
		{
			return this;	// already in hidden state
		}

		@Override
		public void openLink(final String destinationUrl) { /* Do nothing */ }	// When hidden you cannot open

		// MRAIDState
		@Override
		public String mraidStateValue()
		{
			return "hidden";
		}

	}
	//
	// Protocol for anything that can resize.
	// In a two-part expansion, the "child" state does not offer resizing.
	//
	protected class MRAIDResizable extends MRAIDLoaded
	{
		protected MRAIDResizable()
		{
		}

		//
		// Handle expansion.
		//
		@Override
		public void expand(final String urlToLoad)
		{
			// If the application disallows, ignore.
			if (!getDelegate().willExpand(MRAIDWebView.this, urlToLoad))
			{
				mraidError("expand", "App disallows expand at this time.");
				return;
			}

			// If no url, go to expanded state.
			if (urlToLoad==null || urlToLoad.isEmpty())
			{
				setState(new MRAIDExpanded());
			}

			// With url, go to a two-part expansion that loads the url in a child view.
			else
			{
				setState(new MRAIDTwoPartExpandedParent(urlToLoad));
			}
		}

		//
		// Common functionality for a resizable state to get information in place
		// to handle the actual resizing.
		//
		protected boolean willResize()
		{
			if (resizeAdRect.equals(zeroRect))
			{
				mraidError("resize", "resizeProperties have not been set.");
				return false;
			}

			boolean appWillResize = getDelegate().willResize(MRAIDWebView.this, resizeAdRect);
			if (!appWillResize)
			{
				mraidError("resize", "App disallows resize at this time.");
				return false;
			}

			return true;
		}
	}

	//
	// The state that can resize.
	//
	protected class MRAIDDefault extends MRAIDResizable
	{
		protected MRAIDDefault()
		{
		}

		/**
		 * Every entry, including the return from expanded or resized, resends setDefaultPosition.
		 */
		@Override
		public void enterFromState(final MRAIDState fromState)
		{
			super.enterFromState(fromState);
			onPositionChanged();
		}

		@Override
		public void showInterstitially(final Activity parentActivity, final Object strongReference)
		{
			setState(new MRAIDDefaultInterstitial(parentActivity, strongReference));
		}

		@Override
		public void resize()
		{
			if (willResize()) {
				setState(new MRAIDResized());
			}
		}

		@Override
		protected boolean willClose()
		{
			return getDelegate().willClose(MRAIDWebView.this);
		}

		@Override
		protected void doClose()
		{
			super.doClose();
			getDelegate().onClosed(MRAIDWebView.this);
		}

		@Override
		public void onPositionChanged()
		{
			mraidSetDefaultPosition();
		}

		@Override
		public String mraidStateValue()
		{
			return "default";
		}
	}




	//
	// The default state shown inside an interstitial.
	//
	protected class MRAIDDefaultInterstitial extends MRAIDDefault
	{
		private final Activity hostActivity;
		/**
		 * Held until doClose, keeping the caller's object reachable while the interstitial is
		 * showing.
		 */
		private Object strongReference;
		private WeakReference<Interstitial> _interstitial;
		private Interstitial interstitial()
		{
			return _interstitial.get();
		}

		MRAIDDefaultInterstitial(final Activity hostActivity, final Object strongReference)
		{
			this.hostActivity = hostActivity;
			this.strongReference = strongReference;
		}

		@Override
		public void beginFromState(final MRAIDState fromState)
		{
			Interstitial.Delegate interstitialDelegate = new Interstitial.Delegate() {
				@Override
				public void onVisibilityChange(boolean newVisibility) {
					MRAIDWebView.this.onVisibilityChange(newVisibility);
				}

				@Override
				public void onConfigurationChanged(final Configuration config) {
					MRAIDWebView.this.orient();
				}

				// Return path from the interstitial. It runs the inherited close() (willClose,
				// then this class's doClose) rather than this class's close(), which only forwards
				// to the interstitial.
				@Override
				public void close() {
					MRAIDDefaultInterstitial.super.close();
				}
			};
			// The interstitial hosts the whole MRAIDWebView here, while MRAIDExpanded hosts only
			// the inner webview.
			Interstitial strongInterstitial = new Interstitial(MRAIDWebView.this, fromState.getHostActivity(), interstitialDelegate, interstitialDelegate);
			_interstitial = new WeakReference<Interstitial>(strongInterstitial);

			// Configure the interstitial.
			strongInterstitial.usesCloseIcon = !useCustomClose;
			onOrientationPropertiesChanged();

			// Show it.
			strongInterstitial.show();
		}

		@Override
		public void showInterstitially(final Activity parentActivity, final Object strongReference)
		{
			// This MRAIDState is already in interstitial mode.
		}

		@Override
		public void expand(final String urlToLoad) { /* Do nothing */ }

		@Override
		public void resize() { /* Do nothing */ }

		/**
		 * The super chain moves to the hidden state and then tells the delegate onClosed.
		 */
		@Override
		protected void doClose()
		{
			strongReference = null;
			interstitial().doClose();

			super.doClose();
		}

		@Override
		public void close()
		{
			interstitial().close();
		}

		@Override
		public void setUseCustomClose(final boolean useCustomClose)
		{
			// If we are using custom close, it's the same as saying NOT using the
			// close icon on the interstitial.
			interstitial().setUsesCloseIcon(!useCustomClose);
		}

		@Override
		public void onOrientationPropertiesChanged()
		{
			interstitial().setOrientation(orientation);
		}

		@Override
		public Activity getHostActivity()
		{
			return interstitial().getActivity();
		}
	}

	//
	// Protocol for any expanded state.
	//
	protected class MRAIDExpandedBase extends MRAIDLoaded
	{
		protected MRAIDExpandedBase()
		{
		}

		//
		// Expanded layout params.
		//
		protected RelativeLayout.LayoutParams expansionLayout()
		{
			// expandFullScreen is true when the last expand size equals the screen size. Otherwise
			// the stored size is converted from dips to pixels.
			if (expandFullScreen)
			{
				return new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			}
			else
			{
				return new RelativeLayout.LayoutParams(displayHelper.dipsToPixels(expandSize.width), displayHelper.dipsToPixels(expandSize.height));
			}
		}

		@Override
		public void resize()
		{
			mraidError("resize", "Ad is currently expanded.");
		}

		@Override
		public String mraidStateValue()
		{
			return "expanded";
		}

	}

	//
	// Expanded as an interactive modal interstitial.
	//
	protected class MRAIDExpanded extends MRAIDExpandedBase
	{
		private MRAIDState formerState;
		private WeakReference<Interstitial> _interstitial;
		private Interstitial interstitial()
		{
			return _interstitial.get();
		}

		protected MRAIDExpanded()
		{
		}

		@Override
		protected MRAIDState closeState()
		{
			return formerState;		// return to whatever we came from
		}

		@Override
		public void beginFromState(final MRAIDState fromState)
		{
			// Wrapping fromState lets close return to the prior state, for example default,
			// without re-running its setup.
			this.formerState = new MRAIDNestedState(fromState);

			// Move the webview into expansion mode.
			removeWebViewFromParent();
			// The webview is detached first because a view can have only one parent. It takes the
			// expansion size.
			webView.setLayoutParams(expansionLayout());

			Interstitial.Delegate interstitialDelegate = new Interstitial.Delegate() {
				@Override
				public void onVisibilityChange(boolean newVisibility) {
					// Only report visibility while the webview is outside its container.
					if (!isWebViewInContainer()) {
						MRAIDWebView.this.onVisibilityChange(newVisibility);
					}
				}

				@Override
				public void onConfigurationChanged(final Configuration config) {
					MRAIDWebView.this.orient();
				}

				@Override
				public void close() {
					MRAIDExpanded.super.close();
				}
			};
			Interstitial strongInterstitial = new Interstitial(webView, fromState.getHostActivity(), interstitialDelegate, interstitialDelegate);
			_interstitial = new WeakReference<Interstitial>(strongInterstitial);

			// Configure the interstitial.
			strongInterstitial.usesCloseIcon = !useCustomClose;
			onOrientationPropertiesChanged();

			// Show it.
			strongInterstitial.show();
		}

		@Override
		protected void doClose()
		{
			// The webview is restored to the container before the interstitial is torn down.
			returnWebViewToContainer(true);

			interstitial().doClose();
			super.doClose();

			getDelegate().onExpandFinished(MRAIDWebView.this);
		}

		@Override
		public void close()
		{
			interstitial().close();
		}

		@Override
		public void setUseCustomClose(final boolean useCustomClose)
		{
			// If we are using custom close, it's the same as saying NOT using the
			// close icon on the interstitial.
			interstitial().setUsesCloseIcon(!useCustomClose);
		}

		@Override
		public void onOrientationPropertiesChanged()
		{
			interstitial().setOrientation(orientation);
		}

		@Override
		public Activity getHostActivity()
		{
			return interstitial().getActivity();
		}
	}

	//
	// Two part expansion: Parent launches a child view that loads and shows the expansion url.
	//
	protected class MRAIDTwoPartExpandedParent extends MRAIDExpandedBase
	{
		private final String url;
		private MRAIDState formerState;

		private MRAIDWebView childMraidView;
		/**
		 * Kept in a field because the child MRAIDWebView holds its delegate only through a
		 * WeakReference.
		 */
		private final Delegate childDelegate = new ExpandedChildDelegate();

		MRAIDTwoPartExpandedParent(final String url)
		{
			this.url = url;
		}

		//
		// State Implementation
		//

		@Override
		protected MRAIDState closeState()
		{
			return formerState;
		}

		@Override
		public void beginFromState(final MRAIDState fromState)
		{
			this.formerState = new MRAIDNestedState(fromState);

			// Create the child, but make it invisible - it is a child, not a viewable ad itself.
			childMraidView = new MRAIDWebView(fromState.getHostActivity(), childDelegate);
			childMraidView.setLayoutParams(expansionLayout());
			childMraidView.setExpandProperties(expandSize);
			childMraidView.setUseCustomClose(useCustomClose);
			childMraidView.actionInBrowser = actionInBrowser;
			// The child starts as not viewable. It is an expansion of this ad, not an ad of its
			// own.
			childMraidView.visible = false;

			// Have the child load the URL.
			childMraidView.loadChildExpansion(url, fromState.getHostActivity());
		}

		@Override
		protected void doClose()
		{
			childMraidView.close();
			super.doClose();
		}

		@Override
		public Activity getHostActivity()
		{
			return childMraidView.getActivity();
		}

		//
		// Relays the child's events to this ad's delegate, and closes the parent when the child is done.
		//
		class ExpandedChildDelegate extends BenignDelegate
		{
			@Override
			public void onLoadFailed(MRAIDWebView mraidView, int errorCode, String description, String url)
			{
				// A failed child load closes this parent expansion.
				close();
			}

			@Override
			public boolean willBeginAction(final MRAIDWebView mraidView, String url)
			{
				return getDelegate().willBeginAction(MRAIDWebView.this, url);
			}

			@Override
			public void onActionFinished(final MRAIDWebView mraidView)
			{
				getDelegate().onActionFinished(MRAIDWebView.this);
			}

			@Override
			public void onClosed(final MRAIDWebView mraidView)
			{
				// This close() is the parent state's close, which also closes the child.
				close();
				getDelegate().onExpandFinished(MRAIDWebView.this);
			}
		}
	}

	//
	// Two part expansion: Child started by the parent.
	//
	protected class MRAIDTwoPartExpandedChild extends MRAIDExpandedBase
	{
		private final Activity hostActivity;
		private WeakReference<Interstitial> _interstitial;
		private Interstitial interstitial()
		{
			return _interstitial.get();
		}

		MRAIDTwoPartExpandedChild(final Activity hostActivity)
		{
			this.hostActivity = hostActivity;
		}

		//
		// State Implementation
		//

		@Override
		protected void beginFromState(final MRAIDState fromState)
		{
			Interstitial.Delegate interstitialDelegate = new Interstitial.Delegate() {
				@Override
				public void onVisibilityChange(boolean newVisibility) {
					MRAIDWebView.this.onVisibilityChange(newVisibility);
				}

				@Override
				public void onConfigurationChanged(final Configuration config) {
					MRAIDWebView.this.orient();
				}

				@Override
				public void close() {
					MRAIDTwoPartExpandedChild.super.close();
				}
			};
			Interstitial strongInterstitial = new Interstitial(MRAIDWebView.this, fromState.getHostActivity(), interstitialDelegate, interstitialDelegate);
			_interstitial = new WeakReference<Interstitial>(strongInterstitial);

			// Configure the interstitial.
			strongInterstitial.usesCloseIcon = !useCustomClose;
			onOrientationPropertiesChanged();

			// Show it.
			strongInterstitial.show();
		}

		@Override
		protected void doClose()
		{
			interstitial().doClose();
			super.doClose();

			// The child's delegate is the parent's ExpandedChildDelegate, so this also closes the
			// parent.
			getDelegate().onClosed(MRAIDWebView.this);
		}

		@Override
		public void close()
		{
			interstitial().close();
		}

		@Override
		public void setUseCustomClose(final boolean useCustomClose)
		{
			// If we are using custom close, it's the same as saying NOT using the
			// close icon on the interstitial.
			interstitial().setUsesCloseIcon(!useCustomClose);
		}

		@Override
		public void onOrientationPropertiesChanged()
		{
			interstitial().setOrientation(orientation);
		}

		@Override
		public Activity getHostActivity()
		{
			return interstitial().getActivity();
		}

	}


	//
	// Resized: A custom size window that contains the ad.
	//
	protected class MRAIDResized extends MRAIDResizable
	{
		private MRAIDState formerState;
		private RelativeLayout resizeView;
		private RelativeLayout topResizeView;
		private ImageView closeView;

		protected MRAIDResized()
		{
		}

		@Override
		protected MRAIDState closeState()
		{
			return formerState;		// return to whatever we came from
		}

		@Override
		protected void beginFromState(final MRAIDState fromState)
		{
			this.formerState = new MRAIDNestedState(fromState);

			// Move the webview into resize mode.
			removeWebViewFromParent();
			final Activity parentActivity = fromState.getHostActivity();

			// Transparent close area laid over the resized ad.
			closeView = new ImageView(parentActivity);
			closeView.setScaleType(ImageView.ScaleType.FIT_XY);
			closeView.setLayoutParams(resizeCloseLayout);
			closeView.setImageDrawable(null);
			closeView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					close();
				}
			});

			resizeView = new RelativeLayout(parentActivity);
			resizeView.setLayoutParams(resizeLayout);
			resizeView.addView(webView);
			resizeView.addView(closeView);

			topResizeView = new RelativeLayout(parentActivity);
			topResizeView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
			topResizeView.addView(resizeView);

			ViewGroup topView = displayHelper.topView();
			topView.addView(topResizeView);
			webView.zoomOut();
		}

		@Override
		protected void doClose()
		{
			// The webview is moved back into the container before the overlay is removed from the
			// top view.
			returnWebViewToContainer(true);
			ViewGroup topView = displayHelper.topView();
			topView.removeView(topResizeView);
			super.doClose();

			final MRAIDWebView strongMraidView = MRAIDWebView.this;
			strongMraidView.getDelegate().onResizeFinished(strongMraidView);
		}

		@Override
		public void resize()
		{
			// Resizing again while resized reapplies the layouts in place. setState is not used
			// and the value stays "resized", so the size notification is sent explicitly.
			if (willResize())
			{
				resizeView.setLayoutParams(resizeLayout);
				closeView.setLayoutParams(resizeCloseLayout);
				webView.zoomOut();
				mraidSetState();	// trigger new size notification to js.
			}
		}

		// MRAIDState
		@Override
		public String mraidStateValue()
		{
			return "resized";
		}
	}


	//
	// MRAIDLinkOpened: The state while a link is shown in the in-app browser.
	//
	protected class MRAIDLinkOpened extends MRAIDNotLoaded
	{
		private final String url;
		private MRAIDState formerState;
		private WeakReference<InterstitialWebBrowser> _browser;
		private InterstitialWebBrowser browser()
		{
			return _browser.get();
		}

		MRAIDLinkOpened(final String url)
		{
			this.url = url;
		}

		//
		// State implementation
		//

		@Override
		protected MRAIDState closeState()
		{
			return formerState;	// just return to whatever state we came from
		}

		@Override
		protected void beginFromState(final MRAIDState fromState)
		{
			// The wrapper must be built before onVisibilityChange(false). That way it records the
			// visibility from before the browser opened and restores that value on return.
			this.formerState = new MRAIDNestedState(fromState);
			InterstitialWebBrowser strongBrowser = new InterstitialWebBrowser();

			_browser = new WeakReference<InterstitialWebBrowser>(strongBrowser);

			onVisibilityChange(false);
			// This notifies when the browser is closing.
			InterstitialWebBrowser.Delegate browserDelegate = new InterstitialWebBrowser.Delegate() {
				@Override
				public void onClose() {
					// Done closing
					MRAIDLinkOpened.this.doClose();
				}
			};
			browser().show(fromState.getHostActivity(), url, browserDelegate);
		}

		@Override
		protected boolean willClose()
		{
			// An MRAID close() is ignored while the browser is up. The browser's onClose delegate
			// calls doClose directly, so this check is bypassed on that path.
			return false;		// can't from here, if we got here, another activity is active.
		}

		@Override
		protected void doClose()
		{
			super.doClose();

			final MRAIDWebView strongMraidView = MRAIDWebView.this;
			strongMraidView.getDelegate().onActionFinished(strongMraidView);
		}

		@Override
		public void closeLink()
		{
			// Request that the browser close itself - which will asynchronously close us.
			browser().close();
		}

		@Override
		public Activity getHostActivity()
		{
			return formerState.getHostActivity();
		}

		@Override
		public Activity getLinkHostActivity()
		{
			return browser().getActivity();
		}

		// MRAIDState
		@Override
		public String mraidStateValue()
		{
			// Mirrors the former state's value, so opening and closing a link sends no setState
			// event to JS.
			return formerState.mraidStateValue();
		}
	}

	//
	// MRAIDNestedState: When a state moves on to display another state that is subservient to itself.
	// It always returns the same description and behavior as the parent it is nested in.
	//
	protected class MRAIDNestedState extends MRAIDNotLoaded
	{
		private final MRAIDState nestedState;
		private final boolean nestedVisible;

		MRAIDNestedState(final MRAIDState nestedState)
		{
			this.nestedState = nestedState;
			this.nestedVisible = visible;
		}

		/**
		 * This does not call super, so the wrapper never becomes the WebViewClient. It restores
		 * the visibility captured when it was built, then passes control straight back to the
		 * wrapped state.
		 */
		@Override
		public void enterFromState(final MRAIDState fromState)
		{
			// Restore the visibility recorded when nesting, then return to the nested state.
			onVisibilityChange(nestedVisible);
			setState(nestedState);
		}

		@Override
		public Activity getHostActivity()
		{
			return nestedState.getHostActivity();
		}

		@Override
		public String mraidStateValue()
		{
			return nestedState.mraidStateValue();
		}
	}

	private class Size
	{
		public int width;
		public int height;
		Size(int width, int height)
		{
			this.width = width;
			this.height = height;
		}
		/**
		 * This overload takes a Size rather than overriding Object.equals. It is chosen only where
		 * the argument's static type is Size.
		 */
		boolean equals(final Size other)
		{
			return width == other.width && height == other.height;
		}
	}

	//
	// WatchableWebView
	//
	protected class WatchableWebView extends WebView
	{
		WatchableWebView(final Activity parentActivity)
		{
			super(parentActivity);
		}

		@Override
		protected void onSizeChanged (int w, int h, int oldw, int oldh)
		{
			super.onSizeChanged(w, h, oldw, oldh);
			// Any size change of the webview goes through position(), so JS receives a new
			// setPosition.
			position();
		}

	}//WatchableWebView

	//
	//
	// MRAIDState
	//
	//

	protected interface MRAIDState
	{
		void enterFromState(MRAIDState fromState);
		Activity getHostActivity();
		void showInterstitially(Activity parentActivity, Object strongReference);
		void close();
		void expand(String urlToLoad);
		void setUseCustomClose(boolean useCustomClose);
		void resize();
		void onOrientationPropertiesChanged();
		void onPositionChanged();
		void openLink(String destinationUrl);
		void closeLink();
		Activity getLinkHostActivity();
		String htmlContent();
		void receiveJSString(String response);
		String executeJavaScript(String preamble, String jsExpression);
		String mraidStateValue();
	}

	//
	//
	// Delegate
	//
	//

	public interface Delegate
	{
		void onLoaded(MRAIDWebView mraidWebView);
		void onLoadFailed(MRAIDWebView mraidWebView, int errorCode, String description, String failedUrl);
		boolean willClose(MRAIDWebView mraidWebView);
		void onClosed(MRAIDWebView mraidWebView);
		boolean willBeginAction(MRAIDWebView mraidWebView, String url);	// if true, attempts action
		void onActionFinished(MRAIDWebView mraidWebView);
		boolean willExpand(MRAIDWebView mraidWebView, String url);
		void onExpandFinished(MRAIDWebView mraidWebView);
		boolean willResize(MRAIDWebView mraidWebView, Rect resizeLocation);
		void onResizeFinished(MRAIDWebView mraidWebView);
		void useCustomClose(MRAIDWebView mraidWebView, boolean useCustomClose);
	}

	// A class that defaults all delegate functionality, primarily
	// to ensure that there is an instance available to always implement "weak" delegation.

	public class BenignDelegate implements Delegate
	{
		@Override
		public void onLoaded(MRAIDWebView mraidWebView)
		{
		}

		@Override
		public void onLoadFailed(MRAIDWebView mraidWebView, int errorCode, String description, String failedUrl)
		{
		}

		@Override
		public boolean willClose(MRAIDWebView mraidWebView)
		{
			return true;	// always allowed to close
		}

		@Override
		public void onClosed(MRAIDWebView mraidWebView)
		{
		}

		@Override
		public boolean willBeginAction(MRAIDWebView mraidWebView, String url)
		{
			return true;	// always allowed to begin an action
		}

		@Override
		public void onActionFinished(MRAIDWebView mraidWebView)
		{
		}

		@Override
		public boolean willExpand(MRAIDWebView mraidWebView, String url)
		{
			return true;	// always allowed to expand
		}

		@Override
		public void onExpandFinished(MRAIDWebView mraidWebView)
		{
		}

		@Override
		public boolean willResize(MRAIDWebView mraidWebView, Rect resizeLocation)
		{
			return true; // always allowed to resize
		}

		@Override
		public void onResizeFinished(MRAIDWebView mraidWebView)
		{
		}

		@Override
		public void useCustomClose(MRAIDWebView mraidWebView, boolean useCustomClose)
		{
		}

	}

	//
	//
	// MRAIDWebView
	//
	//

	private static final Rect zeroRect = new Rect(0, 0, 0, 0);

	private static final int CLOSE_AREA_SIZE_DIPS = 50;

	protected WeakReference<Delegate> delegate;
	protected BenignDelegate benignDelegate = new BenignDelegate();
	protected WebView webView;
	protected String innerHTML;
	/**
	 * Bound to the looper of the thread that constructs this view.
	 */
	protected Handler uiHandler = new Handler();
	protected WeakReference<Activity> parentActivity;
	protected DisplayHelper displayHelper;
	public boolean isInterstitial = false;
	private MRAIDState state; // (MRAID_STATE_INITIAL = "not loaded";)

	protected boolean visible = true; 	// visibility - true if part of the App interface (may or may not be viewable...)
	// Enables MRAID trace logging.
	public static boolean mraidTracing = true;
	protected int numTraces = 0; // Just a counter echoed with the mraid trace messages.
	protected boolean mraidLoaded = false;

	/**
	 * zeroRect as the start value makes the first measurement always count as a change.
	 */
	private Rect screenRect = zeroRect; 								// screen size (maxSize)
	private Size screenSize;											// just screenRect in size phrasing

	private Rect appRect = zeroRect;									// app visible size
	private Rect adRect = zeroRect;										// position & size of ad (as readable for mraid)

	private boolean expandFullScreen = true;
	private Size expandSize;

	private boolean useCustomClose = false;

	private Rect resizeAdRect;											// Specified resize ad target rect.
	private RelativeLayout.LayoutParams resizeLayout;
	private RelativeLayout.LayoutParams resizeCloseLayout;

	private int orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;		// orientation locked when this != SCREEN_ORIENTATION_UNSPECIFIED
	private boolean actionInBrowser = false;							// true = open urls in device browser, false = open urls in SDK browser.

	public static boolean supportSMSText = true;						// disable setting for SMS support.
	public static boolean supportTelephone = true;						// disable setting for telephone support.

	private final boolean hwSupportsTelephone;
	public static boolean supportCalendar = false;
	public static boolean supportPicture = false;

	private static String userAgent;									// static user-agent string


	//
	// Constructor
	//
	@SuppressLint("SetJavaScriptEnabled")
	public MRAIDWebView(final Context context, final Delegate delegate)
	{
		super(context);
		// Starts in MRAIDNotLoaded so the current state is set from construction on.
		this.state = new MRAIDNotLoaded();
		// Only an Activity context gets a configured webview. Otherwise only hwSupportsTelephone
		// is assigned.
		if (context instanceof Activity)
		{
			// Fully manage our screen area:
			parentActivity = new WeakReference<Activity>((Activity)context);
			this.delegate = new WeakReference<Delegate>(delegate);
			displayHelper = new DisplayHelper(parentActivity.get());

			webView = new WatchableWebView(parentActivity.get());

			// "SASIA_MRAID" is the object name that mraid.js and executeJavaScript call into.
			webView.addJavascriptInterface(new MRAIDJSBridge(), "SASIA_MRAID");

			webView.setInitialScale(0);
			webView.setHorizontalScrollBarEnabled(false);
			webView.setVerticalScrollBarEnabled(false);
			webView.getSettings().setJavaScriptEnabled(true);

			webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
			webView.setBackgroundColor(Color.TRANSPARENT);

			WebChromeClient wc = new WebChromeClient();
			webView.setWebChromeClient(wc);
			parentActivity.get().getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

			// Get the user-agent from the webview, to send it out with any loaded URLs.
			if (userAgent==null) {
				// Captured from the first webview created and shared by the loaders of all
				// instances.
				userAgent = webView.getSettings().getUserAgentString();
			}
			// Supports telephone?
			hwSupportsTelephone = parentActivity.get().getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);

			setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

			// false keeps the webview's current layout params.
			returnWebViewToContainer(false);
			clearResizeProperties();
			position();	// initial amounts for maxSize and screenSize
		}
		else
		{
			// Without a parent activity, we can't really do much of anything.
			hwSupportsTelephone = false;
			Log.e(MRAIDWebView.class.getSimpleName(), "Parent context is not an Activity.  Unable to configure Ad content.");
		}
	}

	public void setupUseLocalResources (boolean isUseLocalResources, String localResourcesPath) {
		this.isUseLocalResources = isUseLocalResources;
		this.localResourcesPath = localResourcesPath;
	}

	// Enables remote debugging of WebView contents.
	@TargetApi(Build.VERSION_CODES.KITKAT)
	private void enableWebViewDebug() {
		WebView.setWebContentsDebuggingEnabled(true);
	}

	//
	//
	// Usable Public Properties, available after construction.
	//
	//


	// htmlContent: Returns the actual current html for the ad.
	public String htmlContent()
	{
		if (state!=null) return state.htmlContent();
		return null;
	}

	// Delegate property is always a re-wrapping of a delegate so it can be referenced weakly.
	// If delegate hasn't been set yet, it uses a benignDelegate for any messages the spec requires.
	protected Delegate getDelegate()
	{
		// The delegate is held weakly. Once it is collected, the benign delegate's permissive
		// defaults apply.
		Delegate _delegate = delegate.get();
		if (_delegate==null)
		{
			_delegate = benignDelegate;
		}
		return _delegate;
	}

	// Is the webview inside the container?
	protected boolean isWebViewInContainer()
	{
		// False while the webview is moved out for expand or resize.
		return webView.getParent()==this;
	}

	// Remove the webview from its parent.
	protected final void removeWebViewFromParent()
	{
		ViewGroup webViewParent = (ViewGroup)webView.getParent();
		if (webViewParent!=null)
		{
			webViewParent.removeView(webView);
		}
	}

	// Return our webview to our container
	protected final void returnWebViewToContainer(final boolean relayout)
	{
		removeWebViewFromParent();
		if (relayout)
		{
			webView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		}
		addView(webView);
	}

	// Initial scale that the webview uses.
	public void setScale(final int scale)
	{
		webView.setInitialScale(scale);
	}

	// receiveJSString called by the JS bridge helper
	private void receiveJSString(final String response)
	{
		// Only loaded states handle this.
		if (state!=null) state.receiveJSString(response);
	}

	// executeJavaScript called to actually execute javascript
	public String executeJavaScript(final String preamble, final String jsExpression)
	{
		// State-specific, only loaded states will actually do anything with this.
		if (state!=null) return state.executeJavaScript(preamble, jsExpression);
		return null;
	}

	//
	// Private State Support
	//

	// Open the uri with an external activity; failures are reported to JS.
	private void openLinkExternally(final String invokerName, Uri uri)
	{
		try
		{
			// The browsable category and cleared component and selector limit the intent to
			// browsable activities resolved from the uri. Failures such as no handler come back to
			// JS as an error for invokerName.
			final Intent actionIntent = new Intent(Intent.ACTION_VIEW, uri);
			actionIntent.addCategory(Intent.CATEGORY_BROWSABLE);
			actionIntent.setComponent(null);
			actionIntent.setSelector(null);
			getActivity().startActivity(actionIntent);
		}
		catch (Exception ex)
		{
			mraidError(invokerName, "Exception attempting to open link. Exception=" + ex.toString()+ " URL=" + uri.toString());
		}
	}

	// setState: Actual Method used to change state.
	// Direct interaction with this method thru the UI Thread.
	private void setState(final MRAIDState state)
	{
		// State change. The new state's enterFromState runs before position(), so its views are in
		// place when the ad rectangle is measured. A setState event goes to JS only when the
		// reported value changes. fromState is never null here because the constructor starts in
		// MRAIDNotLoaded and only non-null states are assigned.
		if (state!=null)
		{
			MRAIDState fromState = this.state;
			this.state = state;

			if (state!=null)
			{
				state.enterFromState(fromState);
				position();		// issues events

				// If the new state is a different mraid state, notify it.
				if (!state.mraidStateValue().equals(fromState.mraidStateValue()))
				{
					mraidSetState();
				}
			}
		}
	}

	protected Activity getActivity()
	{
		if (state!=null) return state.getHostActivity();
		return null;
	}

	//
	// Load (request) content.  This will come to the interfaces as an async call.
	//
	public void load(final String urlToLoad)
	{
		// Tears down a running load or shown ad first. The new load starts even if the delegate
		// refused the close.
		close();	// close any previous state

		setState(new MRAIDLoading(urlToLoad, new MRAIDDefault()));
	}

	//
	// Show in an interstitial
	//   parentActivity is the activity that should be the parent of this interstitial.
	//
	public void showInterstitially(final Activity parentActivity, final Object strongReference)
	{
		if (state!=null) state.showInterstitially(parentActivity, strongReference);
	}

	//
	// Show a two-part expanded child item.
	//

	protected void loadChildExpansion(final String urlToLoad, final Activity parentActivity)
	{
		setState(new MRAIDLoading(urlToLoad, new MRAIDTwoPartExpandedChild(parentActivity)));
	}

	//
	// Close the web content.  No change is expected if we are not open or showing.
	// When open or showing, a complete close is done.
	//
	public void close()
	{
		if (state!=null) state.close();
	}

	//
	// Orientation
	//


	private void orient()
	{
		Rect newScreenRect = displayHelper.screenRect();
		Rect newAppRect = displayHelper.appRect();

		if (!newScreenRect.equals(screenRect) || !newAppRect.equals(appRect))
		{
			// Sizes have changed - put out event that things have changed.
			screenRect = newScreenRect;
			screenSize = new Size(screenRect.width(), screenRect.height());

			appRect = newAppRect;

			mraidOrient();
		}
		// Keeps a full-screen expand size following the screen across rotations.
		if (expandFullScreen)
		{
			// Treat as an update to the new full-screen situation.
			setExpandProperties(screenSize);
		}
	}

	//
	// Position
	//
	//
	// Called when the containing ad might change position.  This could result
	// from repositioning a parent view, resizing a parent view, or rotating the screen.
	//

	private void position()
	{
		// orient() runs first so setMaxSize reaches JS before setPosition.
		orient();
		final Rect currentAdRect = displayHelper.viewRect(webView);
		if (!currentAdRect.equals(adRect))
		{
			adRect = currentAdRect;
			mraidSetPosition();
			if (state!=null) state.onPositionChanged();
		}
	}

	//
	// setOrientationProperties: Called by MRAID to activate orientation locking and unlocking.
	//
	private void setOrientationProperties(final boolean allowOrientationChange, final String forceOrientation)
	{
		// Any value other than "portrait" or "landscape", including "none", takes the else branch.
		if (forceOrientation.equals("portrait"))
		{
			orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
		}
		else if (forceOrientation.equals("landscape"))
		{
			orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
		}
		else
		{
			// "none" allows the device orientation unless allowOrientationChange is false,
			// in which case we force lock at the current orientation.
			orientation = allowOrientationChange ? ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED : ActivityInfo.SCREEN_ORIENTATION_LOCKED;
		}

		if (state!=null) state.onOrientationPropertiesChanged();
		orient();	// Send width/height change in case we just forced a new orientation
	}

	public void onVisibilityChange(boolean newVisible)
	{
		// Geometry is refreshed before setIsViewable is sent.
		position();
		if (visible != newVisible)
		{
			visible = newVisible;
			mraidSetVisibility();
		}
	}

	//
	// setExpandProperties/setUseCustomClose/expand: Called by MRAID
	//
	private void setExpandProperties(final Size newExpandSize)
	{
		// Record the new size
		expandSize = newExpandSize;
		// Determine whether this is full screen, or not.
		expandFullScreen = expandSize.equals(screenSize);
		// No immediate notifications based on new values.  Expand must still be called.
	}

	protected void setUseCustomClose(final boolean useCustomClose)
	{
		// Record the new setting
		this.useCustomClose = useCustomClose;
		if (state!=null) state.setUseCustomClose(useCustomClose);
	}

	protected void expand(final String urlToExpand)
	{
		if (state!=null) state.expand(urlToExpand);
	}

	// This does *not* cause a resize - it simply records properties for the next
	// resize call.

	private void clearResizeProperties()
	{
		resizeAdRect = zeroRect;
	}

	// allowOffscreen  = true if part or all of the close button may be positioned offscreen
	// customClosePosition = "top-left", "top-right" (default), "bottom-left", "bottom-right", "top-center", "bottom-center", "center"
	private void setResizeProperties(final Rect resizeAd, final String customClosePosition, boolean allowOffscreen)
	{
		// Every failure sends an MRAID error and returns before resizeAdRect is assigned. Because
		// it was cleared first, a later resize() reports that resizeProperties have not been set.
		int adSize;
		RelativeLayout.LayoutParams newCloseLayout;

		// clear any existing resize properties first.
		clearResizeProperties();

		// Get current layout.
		position();

		// Make sure basic sizes fit requirements.
		// First, the resizing has to be smaller than any maximum (app) size.
		Rect maxSize = appRect;

		// The requested origin is relative to the current ad position.
		int newLeft = adRect.left + resizeAd.left;
		int newTop = adRect.top + resizeAd.top;
		int newRight = newLeft + resizeAd.width();
		int newBottom = newTop + resizeAd.height();
		// The offset is relative to the current ad. An ad at (100,20) with offset (0,0) and size
		// 320x250 gives (100,20)-(420,270).
		Rect newAdRect = new Rect(newLeft, newTop, newRight, newBottom);

		// User cannot resize larger than app screen.
		if (!allowOffscreen) {
			// We verify several things that the user isn't allowed to override with
			// allowOffscreen.
			if (resizeAd.width() > maxSize.width() || resizeAd.height() > maxSize.height()) {
				mraidError("setResizeProperties", "resizeProperties would make ad larger than the app area.");
				return;
			}
			// Without offscreen allowed, we move the resize into bounds.
			if (!maxSize.contains(newAdRect)) {
				// Move left and top back
				newLeft = Math.max(newAdRect.left, maxSize.left);
				newTop = Math.max(newAdRect.top, maxSize.top);
				// Adjust left and top if right and bottom run off end
				int margin = maxSize.right - newAdRect.right;
				// With maxSize right at 360, a right edge of 420 gives margin -60 and shifts left
				// from 100 to 40, so right becomes 360. Rects larger than maxSize were already
				// rejected above, so the shift cannot push the left edge past maxSize's left.
				if (margin < 0) /* Move left */
				{
					newLeft += margin;
				}
				margin = maxSize.bottom - newAdRect.bottom;
				if (margin < 0) /* Move top */
				{
					newTop += margin;
				}
				// Recalculate resize rectangle
				newRight = newLeft + resizeAd.width();
				newBottom = newTop + resizeAd.height();
				newAdRect = new Rect(newLeft, newTop, newRight, newBottom);
			}
		}

		// Resized ad has to be at least as large as the close size
		// otherwise we couldn't get to close, or see where that is.
		adSize = displayHelper.dipsToPixels(CLOSE_AREA_SIZE_DIPS);
		// The close area is a square of 50 dips converted to pixels. The same square is used for
		// the checks and for the layout.
		newCloseLayout = new RelativeLayout.LayoutParams(adSize, adSize);

		// Given new bounding rect, adjust close area, if any,  within.
		int x_left = newLeft;
		int x_right = newRight - adSize;
		int x_center = newLeft + (newAdRect.width() - adSize) / 2;
		int y_top = newTop;
		int y_bottom = newBottom - adSize;
		int y_center = newTop + (newAdRect.height() - adSize) / 2;

		int newCloseLeft;
		int newCloseTop;


		// Only exactly "center" centers both ways. Otherwise a "left" or "center" suffix picks the
		// horizontal edge and anything else goes right; a "bottom" prefix picks the bottom and
		// anything else the top. An unknown value ends up top-right.
		if (customClosePosition.equals("center")) {
			newCloseLeft = x_center;
			newCloseTop = y_center;
			newCloseLayout.addRule(RelativeLayout.CENTER_IN_PARENT);
		} else {

			// Horizontal
			if (customClosePosition.endsWith("left")) {
				newCloseLeft = x_left;
				newCloseLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			} else if (customClosePosition.endsWith("center")) {
				newCloseLeft = x_center;
				newCloseLayout.addRule(RelativeLayout.CENTER_HORIZONTAL);
			} else {
				newCloseLeft = x_right;
				newCloseLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			}
			// Vertical

			if (customClosePosition.startsWith("bottom")) {
				newCloseTop = y_bottom;
				newCloseLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			} else {
				newCloseTop = y_top;
				newCloseLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			}
		}

		Rect newCloseRect = new Rect(newCloseLeft, newCloseTop, newCloseLeft + adSize, newCloseTop + adSize);
		if (newAdRect.width() < adSize || newAdRect.height() < adSize)
		{
			mraidError("setResizeProperties", "resizeProperties would make ad smaller than close area.");
			return;
		}
		else
		{
			// Even with allowOffscreen, the close square must lie within the app area.
			if (!maxSize.contains(newCloseRect))
			{
				mraidError("setResizeProperties", "resizeProperties would position close area off screen.");
				return;
			}
		}

		// Remember it.
		resizeAdRect = newAdRect;
		// Also for actual layout purposes (convert to Pixels units)
		Rect resizeRectPixels = displayHelper.dipsToPixels(resizeAdRect);

		// The margins place resizeView inside the full-screen topResizeView.
		resizeLayout = new RelativeLayout.LayoutParams(resizeRectPixels.width(), resizeRectPixels.height());
		resizeLayout.leftMargin = resizeRectPixels.left;
		resizeLayout.topMargin = resizeRectPixels.top;

		resizeCloseLayout = newCloseLayout;
	}

	protected void resize()
	{
		if (state!=null) state.resize();
	}

	// actionInBrowser: true opens http/https links in the device browser.  If set to false,
	// they open in the SDK browser and move to the link-opened state.
	public boolean isActionInBrowser()
	{
		return actionInBrowser;
	}
	public void setActionInBrowser(final boolean actionInBrowser)
	{
		this.actionInBrowser = actionInBrowser;
	}

	//
	// Open a url.  This can call willBeginAction, given that an action can be launched
	// automatically by an open.
	//
	public void open(final String urlToOpen)
	{
		if (state!=null) state.openLink(urlToOpen);
	}

	public boolean isActionInProgress()
	{
		return getActionActivity() != null;
	}

	public Activity getActionActivity()
	{
		if (state!=null) return state.getLinkHostActivity();
		return null;
	}

	public void cancelAction()
	{
		if (state!=null) state.closeLink();
	}

	private boolean supportsSMSText()
	{
		return (supportSMSText && hwSupportsTelephone);
	}
	private boolean supportsTelephone()
	{
		return (supportTelephone && hwSupportsTelephone);
	}
	private boolean supportsPicture()
	{
		return false;
	}

	// Picture: storage is not supported.
	private void storePicture(final String urlToOpen)
	{
		// supportsPicture always returns false, so this always reports an error to JS.
		if (!supportsPicture()) {
			mraidError("storePicture", "Picture storage feature is disabled.");
		}
	}

	private boolean supportsCalendar()
	{
		return false;
	}

	// CalendarEvent: Currently non-op.
	private void createCalendarEvent(final String eventJson)
	{
		if (!supportsCalendar()){
			mraidError("createCalendarEvent", "Calendar event creation feature is disabled.");
		}
	}

	// Video: Open link externally currently.
	private void playVideo(final String urlToPlay)
	{
		final Uri uri = Uri.parse(urlToPlay);
		openLinkExternally("playVideo", uri);
	}

	//
	// Access to the mraid.js resource.
	private WebResourceResponse mraidJavaScript()
	{
		WebResourceResponse mraidJSResponse = null;
		// The classpath is tried first, then the app's assets. If neither exists, null lets the
		// request go to the network.
		InputStream mraidStream = getClass().getClassLoader().getResourceAsStream("com/ralnoro/ia/android/sdk/res/js/mraid.js");
		if (mraidStream == null) {
			try {
				Log.w(MRAIDWebView.class.getSimpleName(), "mraid.js not found in classpath, attempting to load from assets.");
				mraidStream = getActivity().getAssets().open("mraid.js");
			} catch (IOException e) {
				Log.e(MRAIDWebView.class.getSimpleName(), "Unable to load mraid.js asset: " + e.getLocalizedMessage());
			}
		}

		if (mraidStream != null) {
			mraidJSResponse = new WebResourceResponse("application/javascript", "UTF-8", mraidStream);
		}

		return mraidJSResponse;
	}

	//
	//
	// "Private" MRAID/JS bridge messaging - Native to JS
	//
	//
	// JS must currently respond to, and understand the following messages.
	// The mraidError message goes back to JS when it issues an invalid message.

	protected void mraidExecute(final String function, boolean doTrace)
	{
		// Nothing is sent until mraid.js has reported that it loaded.
		if (!mraidLoaded) { return; }
		String functionCall = "window.mraidBridge."+function+";";
		if (doTrace){
			mraidSdkTrace("Called " + functionCall);
		}
		webView.loadUrl("javascript:" + functionCall);
	}

	protected void mraidExecute(final String function)
	{
		mraidExecute(function, true);
	}

	// This must always be the last call made by a function/JS interface call
	protected void mraidSdkDone()
	{
		mraidExecute("sdkExecutionDone()", false);
	}

	// Purely a function of app window and screen sizes - do not change as we move.
	protected void mraidOrient()
	{
		mraidExecute("setMaxSize(" + appRect.width() + "," +
				appRect.height() + "," +
				screenRect.width() + "," +
				screenRect.height() +
				")");
	}

	// sdkReady:
	//
	// Sent once the JS bridge has loaded and the ad has left the loading state.
	// Reports the current state, visibility and supported features to JS.

	protected void mraidSdkReady()
	{
		// Nothing is sent until mraid.js has reported loading and the state has left loading.
		if (!mraidLoaded) return;
		if (state==null) return;
		if (state.mraidStateValue().equals("loading")) return;

		// Reset the rectangles so that position() reports fresh values to JS.
		appRect = adRect = zeroRect;
		position();

		mraidExecute(
						 "sdkReady(" +
						 useCustomClose + "," +
						 isInterstitial + "," +
						 "'"+(state==null ? "null-state" : state.mraidStateValue())+"'" + "," +
                         visible + "," +
						 supportsSMSText() + "," +
						 supportsTelephone() + "," +
						 supportsPicture() + "," +
						 supportsCalendar() +
						 ")"
 		);
	}

	public void mraidSetTracing()
	{
		mraidExecute("setTracing(" + mraidTracing +
				")"
		);
	}

	public void mraidError(final String action, final String message)
	{
		mraidExecute("error('" +
						 action + "','" +
						 message + "')");
	}

	protected void mraidSetVisibility()
	{
		mraidExecute("setIsViewable(" + visible + ")");
	}

	protected void mraidSetPosition()
	{
		mraidExecute("setPosition(" + adRect.left + "," +
						 adRect.top + "," +
						 adRect.width() + "," +
						 adRect.height() +
						 ")"
		);
	}

	protected void mraidSetDefaultPosition()
	{
		mraidExecute("setDefaultPosition()");
	}

	protected void mraidSetState()
	{
		if (state!=null)
		{
			// If the state is null there is no state, we don't bother with the message.
			mraidExecute("setState('"+state.mraidStateValue()+"'" +
							 ")"
			);
		}
	}

	protected void mraidTrace(final String traceType, final String message)
	{
		if (mraidTracing){
			// The counter advances only while tracing is on.
			Log.d("MRAID-TRACE-"+traceType, String.valueOf(++numTraces) + ": " + message);
		}
	}

	protected void mraidJsTrace(final String message)
	{
		mraidTrace("JS", message);
	}

	protected void mraidAdTrace(final String message)
	{
		mraidTrace("AD", message);
	}

	// Trace messages from the SDK
	protected void mraidSdkTrace(final String message)
	{
		mraidTrace("SDK", message);
	}

	// Errors encountered by the SDK
	protected final void mraidSdkError(final String message)
	{
		mraidSdkTrace("Error: " + message);
	}


	//
	//
	// "Private" MRAID/JS bridge messaging - JS to Native
	//
	//
	// JS must send these to communicate with the SDK
	//

	private int parseInt(final String sString, int defaultInt)
	{
		try
		{
			return Integer.parseInt(sString);
		}
		catch(Exception ex)
		{
			return defaultInt;
		}
	}

	protected void processMraidCommand(String command, final List<String> parameters)
	{
		String destUrl;
		int nParms = parameters.size();

		if (command.equals("setExpandProperties"))
		{
			// Three parameters:  width/height/useCustomClose
			// Optional parms not sent keep their current values.
			Size newExpandSize = new Size(0,0);
			// Missing or unparsable width or height keeps the current value. Only the exact string
			// "true" enables custom close.
			newExpandSize.width = nParms<1 ? expandSize.width : parseInt(parameters.get(0), expandSize.width);
			newExpandSize.height = nParms<2? expandSize.height : parseInt(parameters.get(1), expandSize.height);
			boolean newUseCustomClose = nParms<3? useCustomClose : "true".equals(parameters.get(2));

			setExpandProperties(newExpandSize);
			setUseCustomClose(newUseCustomClose);
		}
		else if (command.equals("expand"))
		{
			// (optional) url to load.
			destUrl = nParms<1? "" : parameters.get(0).length()<=1?"":Uri.decode(parameters.get(0));
			// A parameter of one character or less counts as no url, which gives a plain expand
			// instead of a two-part one.
			expand(destUrl);
		}
		else if (command.equals("setResizeProperties"))
		{
			// Exactly six parameters are required; any other count is ignored. The third and
			// fourth are width and height, added to the origin.
			if (nParms==6) {
				// (x,y,w,h,customClosePosition,allowOffscreen)
				Rect newRect = new Rect();
				newRect.left = parseInt(parameters.get(0), resizeAdRect.left);
				newRect.top = parseInt(parameters.get(1), resizeAdRect.top);
				newRect.right = newRect.left + parseInt(parameters.get(2), resizeAdRect.width());
				newRect.bottom = newRect.top + parseInt(parameters.get(3), resizeAdRect.height());
				String customClosePosition = parameters.get(4);
				boolean allowOffscreen = parameters.get(5).equals("true");

				setResizeProperties(newRect, customClosePosition, allowOffscreen);
			}
		}
		else if (command.equals("resize"))
		{
			resize();
		}
		else if (command.equals("open"))
		{
			destUrl = nParms==0? "" : Uri.decode(parameters.get(0));
			if (!destUrl.isEmpty()){
				open(destUrl);
			}
		}
		else if (command.equals("close"))
		{
			close();
		}
		else if (command.equals("setOrientationProperties"))
		{
			// Exactly two parameters are required; any other count is ignored.
			if (nParms==2)
			{
				// Order (allowOrientationChange, forceOrientation)
				boolean allow = parameters.get(0).equals("true");
				String orientation = parameters.get(1);
				setOrientationProperties(allow, orientation);
			}
		}
		else if (command.equals("useCustomClose"))
		{
			// A missing parameter means false.
			boolean newUseCustomClose = nParms<1? false : "true".equals(parameters.get(0));

			setUseCustomClose(newUseCustomClose);
		}
		else if (command.equals("playVideo"))
		{
			// When no url to play, nothing happens
			destUrl = nParms==0? "" : Uri.decode(parameters.get(0));
			if (!destUrl.isEmpty())
			{
				playVideo(destUrl);
			}
		}
		else if (command.equals("storePicture"))
		{
			// When no url to store, nothing comes back
			destUrl = nParms==0? "" : Uri.decode(parameters.get(0));
			if (!destUrl.isEmpty())
			{
				storePicture(destUrl);
			}
		}
		else if (command.equals("createCalendarEvent")){
			// When no event specified, nothing comes back
			String calParms = nParms==0? "" : Uri.decode(parameters.get(0));
			if (!calParms.isEmpty())
			{
				createCalendarEvent(calParms);
			}
		}
		else if (command.equals("trace")){
			// JS specifically asked for a trace.
			String message = nParms==0? "" : Uri.decode(parameters.get(0));
			mraidJsTrace(message);
		}
		else if (command.equals("traceAd")){
			// The ad specifically asked for a trace.
			String message = nParms==0? "" : Uri.decode(parameters.get(0));
			mraidAdTrace(message);
		}
		else if (command.equals("loaded"))
		{
			//trace that mraidBridge has loaded

			mraidJsTrace("mraid.js loaded");
			// The flag is set first because mraidExecute drops every message until mraid.js has
			// reported loading.
			mraidLoaded = true;
			// Send the tracing setting and the advertised features to JS.
			mraidSetTracing();
			// This covers mraid.js reporting after the page finished. If the state is still
			// loading, onPageFinished sends sdkReady instead.
			mraidSdkReady();
		}
		else
		{
			mraidSdkError("Received unrecognized command: " + command);
		}

		// We are done processing mraidCommand, so we must
		// always signal the JS engine that we're good to go again!
		mraidSdkDone();
	}

	// MRAIDJSBridge provides the SASIA_MRAID interface to the WebView.

	private class MRAIDJSBridge
	{
		/**
		 * Methods of this bridge are invoked by the WebView on its JavaScript bridge thread, not
		 * on the UI thread.
		 */
		@JavascriptInterface
		public void receiveInnerHTML(final String innerHTML)
		{
			MRAIDWebView.this.innerHTML = innerHTML;
		}

		@JavascriptInterface
		public void receiveJSString(final String response)
		{
			MRAIDWebView.this.receiveJSString(response);	// pass response to the current state
		}
	}

}
