/*
 * Converts between pixels and density-independent pixels for one activity's display, and measures
 * views, the app's content area and the screen in dips. The density is read once, at construction.
 * viewRect gives a view's position relative to the content view of the outermost parent activity.
 */
package com.ralnoro.ia.android.sdk;

import android.app.Activity;
import android.graphics.Rect;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;

public class DisplayHelper {

    private final Activity activity;
    private final float density;

    DisplayHelper(Activity activity) {
        this.activity = activity;
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        density = metrics.density;
    }

    /**
     * Rounds to the nearest int: at density 2.0, 25 dips give 50 pixels, and 75 pixels give 38
     * dips (37.5 rounded up).
     */
    public final int dipsToPixels(int dips) {
        return Math.round(dips * density);
    }

    public final int pixelsToDips(int pixels) {
        return Math.round(pixels / density);
    }

    public final Rect dipsToPixels(Rect rectDips) {
        return new Rect(dipsToPixels(rectDips.left), dipsToPixels(rectDips.top),
                        dipsToPixels(rectDips.right), dipsToPixels(rectDips.bottom));
    }

    public final Rect pixelsToDips(Rect rectPixels) {
        return new Rect(pixelsToDips(rectPixels.left), pixelsToDips(rectPixels.top),
                        pixelsToDips(rectPixels.right), pixelsToDips(rectPixels.bottom));
    }

    /**
     * A view with no window token is treated as sitting at 0,0. Otherwise the rect uses on-screen
     * coordinates converted to dips.
     */
    private Rect viewInWindowRect(View view) {
        int[] viewOrigin = {0, 0};
        IBinder token = view.getWindowToken();
        if (token != null) {
            view.getLocationOnScreen(viewOrigin);
        }
        return pixelsToDips(new Rect(viewOrigin[0], viewOrigin[1],
                                     viewOrigin[0] + view.getWidth(), viewOrigin[1] + view.getHeight()));
    }

    /**
     * Subtracting the content view's origin makes the result relative to the app area. Width and
     * height are converted from the view's size rather than taken from the converted corners.
     */
    public final Rect viewRect(View view) {
        Rect appRect = viewInWindowRect(topView());
        Rect viewRect = viewInWindowRect(view);
        int originX = viewRect.left - appRect.left;
        int originY = viewRect.top - appRect.top;
        return new Rect(originX, originY, originX + pixelsToDips(view.getWidth()), originY + pixelsToDips(view.getHeight()));
    }

    /**
     * Reads the metrics anew on each call, so a change in display size after construction shows
     * here, unlike the density.
     */
    public final Rect screenRect() {
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        return new Rect(0, 0, pixelsToDips(metrics.widthPixels), pixelsToDips(metrics.heightPixels));
    }

    /**
     * Climbs getParent to the outermost activity, for activities hosted inside another, and
     * returns its content frame.
     */
    public final ViewGroup topView() {
        Activity topActivity = activity;
        Activity parentActivity = topActivity.getParent();
        while (parentActivity != null) {
            topActivity = parentActivity;
            parentActivity = topActivity.getParent();
        }
        return (ViewGroup)topActivity.findViewById(android.R.id.content);
    }

    public final Rect appRect() {
        Rect appInWindowRect = viewInWindowRect(topView());
        return new Rect(0, 0, appInWindowRect.width(), appInWindowRect.height());
    }
}
