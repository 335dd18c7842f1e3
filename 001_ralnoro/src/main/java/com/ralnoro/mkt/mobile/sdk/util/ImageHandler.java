package com.ralnoro.mkt.mobile.sdk.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Sizes and images for the SDK's views.
 */
public final class ImageHandler {

    private static final String TAG = ImageHandler.class.getSimpleName();

    private ImageHandler() {
    }

    /**
     * @return the pixels that the given density-independent size takes on this device
     */
    public static int pixelsToDip(Context context, int dip) {
        float density = context.getResources().getDisplayMetrics().density;
        // Rounded: at density 1.5, 45 dip gives 67.5, so 68 pixels; at density 2.0, 48 dip gives
        // 96.
        return Math.round(dip * density);
    }

    /**
     * Decodes the image file and scales it to the given density-independent size.
     *
     * @return the scaled image, or null when the file cannot be decoded
     */
    public static Bitmap loadAndScaleImage(Context context, String path, int widthDip, int heightDip) {
        try {
            Bitmap image = BitmapFactory.decodeFile(path);
            // decodeFile returns null rather than throwing for a missing or unreadable file.
            if (image == null) {
                SLog.w(TAG, "Unable to decode image %s", path);
                return null;
            }
            // Scaled with filtering; the result may be larger or smaller than the decoded image.
            return Bitmap.createScaledBitmap(image, pixelsToDip(context, widthDip), pixelsToDip(context, heightDip), true);
        } catch (RuntimeException e) {
            SLog.e(e, TAG, "Unable to load image %s", path);
            return null;
        }
    }
}
