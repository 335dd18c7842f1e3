package com.ralnoro.ia.android.sdk;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.io.IOException;
import java.io.InputStream;

public class InterstitialWebActivity extends LaggingActivity {
    /**
     * Class-path folder of the bundled icon PNGs; getEmbeddedGraphic prepends it, and on a miss it
     * tries the bare file name in assets.
     */
    private final String RES_PREFIX = "com/ralnoro/ia/android/sdk/res/icons/";
    private final String RES_IC_MENU_FORWARD = "ic_menu_forward.png";
    private final String RES_IC_MENU_BACK = "ic_menu_back.png";
    private final String RES_IC_MENU_REFRESH = "ic_menu_refresh.png";
    private final String RES_BTN_CLOSE_NORMAL = "btn_close_normal.png";

    InterstitialWebBrowser browser = null;
    /**
     * Cleared on the first onStart, so a later restart after onStop keeps the current page instead
     * of reloading the start URL.
     */
    boolean firstStart = true;
    WebView webView;
    /**
     * Menu items stay null until onCreateOptionsMenu runs, which is why adjustButtons checks
     * forwardItem before using it.
     */
    private MenuItem backItem;
    private MenuItem forwardItem;
    private MenuItem refreshItem;
    private MenuItem closeItem;
    private ImageView backButton;
    private ImageView forwardButton;
    private ImageView refreshButton;
    private ImageView closeButton;
    private ProgressBar progressBar;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    void onCreate(Bundle icicle, Object activityObject) {
        // This is the object that InterstitialWebBrowser.show registered through
        // LaggingActivity.start.
        browser = (InterstitialWebBrowser)activityObject;

        Honeycomb.showActionBar(this, false);

        backButton = new ImageView(this);
        // RelativeLayout rules refer to siblings by id, so the back and forward buttons need
        // generated ids: forward sits right of back, and refresh sits right of forward.
        backButton.setId(ImageView.generateViewId());
        RelativeLayout.LayoutParams backLayout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        backLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        // Margins are raw pixels, so spacing is not scaled for screen density.
        backLayout.setMargins(10,0,10,0);
        backButton.setLayoutParams(backLayout);
        backButton.setImageDrawable(getEmbeddedGraphic(RES_IC_MENU_BACK));
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back();
            }
        });

        forwardButton = new ImageView(this);
        forwardButton.setId(ImageView.generateViewId());
        RelativeLayout.LayoutParams forwardLayout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        forwardLayout.addRule(RelativeLayout.RIGHT_OF, backButton.getId());
        forwardLayout.setMargins(10,0,10,0);
        forwardButton.setLayoutParams(forwardLayout);
        forwardButton.setImageDrawable(getEmbeddedGraphic(RES_IC_MENU_FORWARD));
        forwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                forward();
            }
        });

        refreshButton = new ImageView(this);
        RelativeLayout.LayoutParams refreshLayout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        refreshLayout.addRule(RelativeLayout.RIGHT_OF, forwardButton.getId());
        refreshLayout.setMargins(10,0,10,0);
        refreshButton.setLayoutParams(refreshLayout);
        refreshButton.setImageDrawable(getEmbeddedGraphic(RES_IC_MENU_REFRESH));
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refresh();
            }
        });


        closeButton = new ImageView(this);
        RelativeLayout.LayoutParams closeLayout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        closeLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        closeButton.setLayoutParams(closeLayout);
        closeButton.setImageDrawable(getEmbeddedGraphic(RES_BTN_CLOSE_NORMAL));
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing goes through finish, so onDestroy notifies the browser unless state was
                // saved.
                finish();
            }
        });

        // The horizontal style has a default maximum of 100, which matches the 0 to 100 progress
        // that WebChromeClient reports. For example, a progress of 45 fills 45% of the bar.
        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        // The bar is 8 pixels high and spans the full width.
        RelativeLayout.LayoutParams progressLayout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 8);
        // Below the row of buttons, which the back button's generated id stands for.
        progressLayout.addRule(RelativeLayout.BELOW, backButton.getId());
        // A top margin of -4 pulls the bar up, so it overlaps the bottom 4 pixels of the button
        // row.
        progressLayout.setMargins(0,-4,0,0);
        progressBar.setLayoutParams(progressLayout);

        RelativeLayout buttonView = new RelativeLayout(this);
        buttonView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        buttonView.addView(backButton);
        buttonView.addView(forwardButton);
        buttonView.addView(refreshButton);
        buttonView.addView(closeButton);
        buttonView.addView(progressBar);

        webView = new WebView(this);
        // Page scripts may run and may open windows without a user gesture.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setBuiltInZoomControls(true);
        Honeycomb.setLoadWithOverviewMode(webView);
        // Height 0 with weight 1 makes the WebView take all vertical space left below the button
        // row in the vertical LinearLayout.
        webView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0,1));
        webView.setWebViewClient(new InterstitialWebClient());
        webView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                progressBar.setProgress(progress);
            }
        });

        // Before any page loads there is no forward history, so the forward button starts dimmed
        // or hidden; the menu does not exist yet.
        adjustButtons();

        LinearLayout view = new LinearLayout(this);
        view.setOrientation(LinearLayout.VERTICAL);
        view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        view.addView(buttonView);
        view.addView(webView);

        setContentView(view, view.getLayoutParams());
        // The browser gets the activity only after the content is set, and from then on its close
        // can finish this activity.
        browser.onOpen(this);
    }

    @Override
    protected void onDestroy() {
        if (browser != null) {
            // Stopping the load and detaching the client keep later page callbacks away from this
            // activity's progress bar and buttons.
            webView.stopLoading();
            webView.setWebViewClient(null);
            // softDestroy is true after onSaveInstanceState, when the activity may be recreated
            // with the same id. The browser is then not told it closed, and its delegate is kept.
            if (!softDestroy) {
                browser.onClose();
            }
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // menu.add with only a title gives every item id 0, so onMenuItemSelected tells items
        // apart by reference, not by id.
        backItem = menu.add("Back");
        backItem.setIcon(getEmbeddedGraphic(RES_IC_MENU_BACK));
        forwardItem = menu.add("Forward");
        forwardItem.setIcon(getEmbeddedGraphic(RES_IC_MENU_FORWARD));
        refreshItem = menu.add("Refresh");
        refreshItem.setIcon(getEmbeddedGraphic(RES_IC_MENU_REFRESH));
        closeItem = menu.add("Close");
        closeItem.setIcon(getEmbeddedGraphic(RES_BTN_CLOSE_NORMAL));
        // forwardItem exists now, so its enabled state can be synced with the WebView history.
        adjustButtons();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (firstStart) {
            firstStart = false;
            // The URL is read from the browser object at first start; the history built after that
            // is kept across stops and starts.
            webView.loadUrl(browser.getUrl());
        }
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // Items are compared by identity against the ones stored in onCreateOptionsMenu; anything
        // else goes to the default handling.
        if (item == backItem) {
            back();
            return true;
        } else if (item == forwardItem) {
            forward();
            return true;
        } else if (item == refreshItem) {
            refresh();
            return true;
        } else if (item == closeItem) {
            finish();
            return true;
        } else {
            return super.onMenuItemSelected(featureId, item);
        }
    }

    @Override
    public void onBackPressed() {
        // The hardware back key walks web history first and finishes the activity only on the
        // first page.
        back();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home id is the action bar's home item. The activity finishes, and the event still
        // goes to super, whose result is returned.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    private class InterstitialWebClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Each new page resets the bar to 0, so it does not briefly show the previous page's
            // final value.
            progressBar.setProgress(0);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            progressBar.setVisibility(View.INVISIBLE);
            // A finished load can change the forward history, so the forward controls are
            // recomputed.
            adjustButtons();
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            progressBar.setVisibility(View.INVISIBLE);
            // A failed load also hides the bar and recomputes the forward controls, as a finished
            // load does.
            adjustButtons();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            String scheme = uri.getScheme();
            // Returning false lets the WebView load http and https pages itself.
            if (scheme.equals("http") || scheme.equals("https")) {
                return false;
            }
            // non-web schemes are handed to whatever app can open them
            try {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
                // The BROWSABLE category limits matches to activities that accept links. Clearing
                // the component and selector leaves no explicit target, so the system picks a
                // handler for the URI.
                browserIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                browserIntent.setComponent(null);
                browserIntent.setSelector(null);
                startActivity(browserIntent);
            } catch (Exception e) {
            }
            // Non-web links are always reported as handled, even when startActivity threw because
            // nothing can open the scheme, so the WebView never tries to load them.
            return true;
        }
    }

    private void showError(int errorCode, String description, String failingUrl) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Cannot load web page");
        builder.setMessage(description);
        builder.setCancelable(false);
        builder.setPositiveButton(android.R.string.ok, null);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * The forward menu item is enabled only when there is forward history. With Honeycomb.running
     * the button is dimmed to 0.6 alpha; otherwise it is made INVISIBLE, which keeps its space so
     * the refresh button does not shift left.
     */
    private void adjustButtons() {
        if (forwardItem != null) {
            forwardItem.setEnabled(webView.canGoForward());
        }
        if (Honeycomb.running()) {
            Honeycomb.setViewAlpha(forwardButton, webView.canGoForward() ? 1f : 0.6f);
        } else {
            forwardButton.setVisibility(webView.canGoForward() ? View.VISIBLE : View.INVISIBLE);
        }
    }

    private void back() {
        // With no back history, back closes the activity instead.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            finish();
        }
    }

    private void forward() {
        // With no forward history this does nothing.
        if (webView.canGoForward()) {
            webView.goForward();
        }
    }

    private void refresh() {
        webView.reload();
    }

    /**
     * The class-path copy is tried first, then assets. If both fail, the method returns null and
     * the caller shows no image.
     */
    private Drawable getEmbeddedGraphic(String path) {
        InputStream stream = this.getClassLoader().getResourceAsStream(RES_PREFIX + path);
        if (stream != null) {
            Bitmap bmp = BitmapFactory.decodeStream(stream);
            // A failure to close is ignored because the bitmap is already decoded.
            try { stream.close(); } catch (IOException ignored) { }
            return new BitmapDrawable(this.getResources(), bmp);
        } else {
            // try again (in case assets directory is present and has the resource)
            try (InputStream asset = getAssets().open(path)) {
                Bitmap bmp = BitmapFactory.decodeStream(asset);
                return new BitmapDrawable(this.getResources(), bmp);
            } catch (IOException e) {
                Log.e("InterstitialWebActivity", "Error loading resource: " + e, e);
                return null;
            }
        }
    }
}
