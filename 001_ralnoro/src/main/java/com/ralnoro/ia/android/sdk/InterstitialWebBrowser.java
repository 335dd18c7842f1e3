package com.ralnoro.ia.android.sdk;

import android.content.Context;

public class InterstitialWebBrowser {
    private InterstitialWebActivity activity = null;
    private String url;
    private Delegate delegate;

    protected void show(Context parentContext, String url, Delegate delegate) {
        this.url = url;
        this.delegate = delegate;
        LaggingActivity.start(parentContext, InterstitialWebActivity.class, this);
    }

    protected void close() {
        if (activity != null) {
            activity.finish();
        }
    }

    InterstitialWebActivity getActivity() {
        return activity;
    }

    protected String getUrl() {
        return url;
    }

    protected void onOpen(InterstitialWebActivity activity) {
        this.activity = activity;
    }

    /**
     * Both references are cleared after notifying the delegate, so a repeated onClose calls the
     * delegate once only, until show sets a new one.
     */
    protected void onClose() {
        if (delegate != null) {
            delegate.onClose();
        }
        this.activity = null;
        delegate = null;
    }

    public interface Delegate {
        void onClose();
    }
}
