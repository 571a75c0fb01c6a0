package com.ralnevan.global.android.bitmap;

import android.graphics.Bitmap;

/**
 * An image filter that processes the images
 */

public interface BitmapTransform {
    /**
     * Return a new Bitmap with the transformation applied to the original Bitmap
     *
     * @param bitmap The original Bitmap
     * @return A transformed Bitmap
     */
    Bitmap transform(Bitmap bitmap);
}
