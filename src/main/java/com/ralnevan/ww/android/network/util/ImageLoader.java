/*
 * Sets the placeholder at once, then fetches and decodes the image on a new thread per call,
 * resizes and rotates it with the given options, and posts the result to the main thread to
 * replace the placeholder.
 */
package com.ralnevan.ww.android.network.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.ralnevan.global.android.bitmap.BitmapResizer;
import com.ralnevan.global.android.image.ImageOptions;
import com.ralnevan.global.android.util.Logger;

import java.io.InputStream;
import java.net.URL;

/**
 * Loads an image into an ImageView off the main thread, showing a placeholder until it arrives.
 */
public final class ImageLoader {

    public void load(final String url, final ImageView view, Bitmap placeholder, final ImageOptions options) {
        view.setImageBitmap(placeholder);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    InputStream in = new URL(url).openStream();
                    try {
                        Bitmap bitmap = BitmapFactory.decodeStream(in);
                        // decodeStream returns null for data it can't decode; the placeholder then
                        // stays and nothing is posted.
                        if (bitmap != null) {
                            final Bitmap image = new BitmapResizer(options.maxSize, options.rotation).transform(bitmap);
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    view.setImageBitmap(image);
                                }
                            });
                        }
                    } finally {
                        // Closed whether decoding succeeds or throws.
                        in.close();
                    }
                } catch (Exception e) {
                    // Any failure, from a bad URL to a network error, is only logged, leaving the
                    // placeholder shown.
                    Logger.error("ImageLoader", "failed to load " + url, e);
                }
            }
        }).start();
    }
}
