package com.ralnevan.global.android.image;

/**
 * How ImageLoader fits a loaded image: the largest side in pixels and the rotation in degrees.
 */
public final class ImageOptions {
    public final int maxSize;
    public final int rotation;

    public ImageOptions(int maxSize, int rotation) {
        this.maxSize = maxSize;
        this.rotation = rotation;
    }
}
