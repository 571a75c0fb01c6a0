package com.ralnevan.global.android.bitmap;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;

/**
 * Resize the bitmap to the specified size
 */
public final class BitmapResizer implements BitmapTransform {
    /**
     * The new size we want to scale to (in pixels)
     */
    private int targetWidth;
    private int targetHeight;
    private int rotation;

    /**
     * Creates a new BitmapResizer that sets the size of the resulting bitmap.
     * The image will be scaled to fit this square (maxSize x maxSize),
     * centered on a white background.
     *
     * @param maxSize  The largest image dimension after processing
     * @param rotation The number of degrees the resulting Bitmap will be rotated
     */
    public BitmapResizer(int maxSize, int rotation) {
        if (maxSize <= 0) {
            throw new IllegalArgumentException("Size must be bigger than 0");
        }
        this.targetWidth = maxSize;
        this.targetHeight = maxSize;
        this.rotation = rotation;
    }


    /**
     * Return a new Bitmap with the transformation applied to the original
     * Bitmap
     *
     * @param original The original Bitmap
     * @return A transformed Bitmap
     */
    @Override
    public Bitmap transform(Bitmap original) {
        int origWidth = original.getWidth();
        int origHeight = original.getHeight();
        final float scale;
        // Clip by width if the original image is wider than it is high
        if (origWidth > origHeight) {
            scale = (float) targetWidth / origWidth;
        } else {
            // Clip by height if the original image is higher than it is wide
            scale = (float) targetHeight / origHeight;
        }

        // A target dimension of -1 takes the scaled source dimension
        if (targetWidth == -1) {
            targetWidth = (int) (origWidth * scale);
        }
        if (targetHeight == -1) {
            targetHeight = (int) (origHeight * scale);
        }

        // Calculate the position of the bitmap if we centered the scaled down copy
        float translateX = (targetWidth - (origWidth * scale)) / 2;
        float translateY = (targetHeight - (origHeight * scale)) / 2;
        // Create a transformation matrix to scale the original bitmap and translate it to the new position
        Matrix transformation = new Matrix();
        transformation.postScale(scale, scale);
        transformation.postTranslate(translateX, translateY);

        // Create an empty bitmap to draw the Bitmap on
        Bitmap working = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);

        // Draw the original Bitmap onto the new sized canvas
        Canvas canvas = new Canvas(working);
        canvas.drawARGB(255, 255, 255, 255);
        canvas.drawBitmap(original, transformation, null);

        // Rotate the Bitmap, if required
        Matrix rotationMatrix = new Matrix();
        rotationMatrix.postRotate(rotation);
        Bitmap finalResult = Bitmap.createBitmap(working, 0, 0, targetWidth, targetHeight, rotationMatrix, true);

        // Free the intermediate Bitmap. This reduces our memory footprint
        working.recycle();
        return finalResult;
    }


}
