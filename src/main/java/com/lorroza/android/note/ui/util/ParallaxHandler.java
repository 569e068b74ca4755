/*
 * Sets a hero image to a resource bitmap scaled to the screen width and 1.5 times that height. It
 * then shifts the image matrix up by each scroll step, so the picture moves with the scroll view.
 */
package com.lorroza.android.note.ui.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.lorroza.android.note.ui.view.ObservableScrollView;

/**
 * Provides common behaviors for Parallax ScrollView activities and fragments.
 */
public class ParallaxHandler {

    /**
     * Decodes the full resource before scaling; the translation only shows if the ImageView uses
     * the matrix scale type.
     */
    public void activateParallaxEffect(final ImageView heroImage, ObservableScrollView scrollView,
            Activity activity, int heroImageBgId) {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int screenWidth = displaymetrics.widthPixels;

        Bitmap bitmap = BitmapFactory.decodeResource(heroImage.getResources(), heroImageBgId);
        // A screen width of 1080 gives a 1080 by 1620 bitmap; false turns off filtering while
        // scaling.
        Bitmap bitmapScale = Bitmap.createScaledBitmap(bitmap, screenWidth, (int) (screenWidth * 1.5), false);
        // Implementation of the parallax effect: translation of the picture
        final Matrix m = heroImage.getImageMatrix();
        heroImage.setImageBitmap(bitmapScale);

        scrollView.setOnScrollViewListener(new ObservableScrollView.OnScrollViewListener() {
            @Override
            public void onScrollChanged(int yDiff, int total) {
                m.postTranslate(0, -yDiff);
                heroImage.setImageMatrix(m);
            }
        });
    }
}
