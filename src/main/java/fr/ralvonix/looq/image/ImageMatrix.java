/*
 * Builds an android.graphics.Matrix that maps a source image of one size and rotation onto a
 * destination frame. A static initialiser tries once, when the class is first used, to load a
 * native library, and logs through Logger if it is missing. createTransformMatrix itself uses only
 * the platform Matrix.
 */
package fr.ralvonix.looq.image;

import android.graphics.Matrix;

@SuppressWarnings("MethodMayBeStatic, SameParameterValue")
public class ImageMatrix {

    private static boolean nativeLoaded = true;
    private static final Logger logger = new Logger();
    static {
        // A missing library is caught and only logged, so class initialisation still succeeds.
        try {
            System.loadLibrary("tensorflow_demo");
        }
        catch (UnsatisfiedLinkError e) {
            logger.warn("Native library not found, native RGB -> YUV conversion may be unavailable.");
        }
    }

    // Rotates the source around its centre, then scales it to the destination size.
    public static android.graphics.Matrix createTransformMatrix(final int srcWidth,
                                                                final int srcHeight,
                                                                final int dstWidth,
                                                                final int dstHeight,
                                                                final int applyRotation,
                                                                final boolean maintainAspectRatio) {
        Matrix matrix = new android.graphics.Matrix();
        if (applyRotation != 0) {
            // Moves the source centre to the origin so the rotation below turns the image about
            // its centre.
            matrix.postTranslate(-srcWidth / 2.0f, -srcHeight / 2.0f);
            matrix.postRotate(applyRotation);
        }
        // True for odd multiples of 90 degrees, where width and height swap: 90 or -90 gives
        // (90+90)%180 = 0, while 180 gives 270%180 = 90.
        final boolean transpose = (Math.abs(applyRotation) + 90) % 180 == 0;
        final int inWidth = transpose ? srcHeight : srcWidth;
        final int inHeight = transpose ? srcWidth : srcHeight;
        if (inWidth != dstWidth || inHeight != dstHeight) {
            final float scaleFactorX = dstWidth / (float) inWidth;
            final float scaleFactorY = dstHeight / (float) inHeight;
            if (maintainAspectRatio) {
                // Takes the larger factor so the destination is fully covered and the overflow is
                // cropped: 640x480 into 300x300 gives factors 0.469 and 0.625, so the image is
                // scaled to 400x300.
                final float scaleFactor = Math.max(scaleFactorX, scaleFactorY);
                matrix.postScale(scaleFactor, scaleFactor);
            }
            else {
                matrix.postScale(scaleFactorX, scaleFactorY);
            }
        }
        if (applyRotation != 0) {
            // Moves the centred result to the destination centre; without rotation no centring is
            // done, so scaling keeps the top-left corner fixed.
            matrix.postTranslate(dstWidth / 2.0f, dstHeight / 2.0f);
        }
        return matrix;
    }

}
