// Stand-in for MPAndroidChart (v3.0.x API) Easing: the real library can't be had here; only the easing
// options the app names, usable as the animator's interpolator.
package com.github.mikephil.charting.animation;

import android.animation.TimeInterpolator;

public class Easing {

    public enum EasingOption implements TimeInterpolator {
        Linear,
        EaseOutBack;

        @Override
        public float getInterpolation(float t) {
            switch (this) {
                case EaseOutBack:
                    // Overshoots a little past 1 before settling.
                    float s = 1.70158f;
                    t -= 1;
                    return t * t * ((s + 1) * t + s) + 1;
                default:
                    return t;
            }
        }
    }
}
