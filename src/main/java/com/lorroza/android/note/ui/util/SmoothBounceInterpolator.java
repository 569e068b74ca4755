package com.lorroza.android.note.ui.util;

import android.view.animation.Interpolator;

/**
 * Bounce curve made of four parabolic segments. The input is stretched by 1.1226 so the last
 * bounce settles by t = 1.
 */
public class SmoothBounceInterpolator implements Interpolator {
    private static float bounce(float t) {
        return t * t * 8f;
    }

    @Override
    public float getInterpolation(float t) {
        // _b(t) = t * t * 8
        // bs(t) = _b(t) for t < 0.3535
        // bs(t) = _b(t - 0.54719) + 0.7 for t < 0.7408
        // bs(t) = _b(t - 0.8526) + 0.9 for t < 0.9644
        // bs(t) = _b(t - 1.0435) + 0.95 for t <= 1.0
        // b(t) = bs(t * 1.1226)
        t *= 1.1226f;
        // For example, t = 0.3 becomes 0.33678, which stays in the first segment: 0.33678² × 8 ≈
        // 0.907.
        if (t < 0.3535f) return bounce(t);
        else if (t < 0.7408f) return bounce(t - 0.54719f) + 0.7f;
        else if (t < 0.9644f) return bounce(t - 0.8526f) + 0.9f;
        else return bounce(t - 1.0435f) + 0.95f;
    }
}
