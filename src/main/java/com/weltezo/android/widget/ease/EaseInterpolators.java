package com.weltezo.android.widget.ease;

import android.view.animation.Interpolator;

/**
 * Shared easing curves. Each is a cubic bezier from (0,0) to (1,1) given by its two control
 * points, the way CSS timing functions are written.
 */
public final class EaseInterpolators {

    /** CSS "ease": quick start, long gentle finish. */
    public static final Interpolator EASE = new CubicBezier(0.25f, 0.1f, 0.25f, 1f);
    /** Used where a plain ease is wanted under a generic name. */
    public static final Interpolator INTERPOLATOR = EASE;
    public static final Interpolator interpolator = EASE;
    /** Fades: ease-in-out, so alpha changes softly at both ends. */
    public static final Interpolator FADE = new CubicBezier(0.42f, 0f, 0.58f, 1f);
    /** Deceleration: fast start, slows to a stop. */
    public static final Interpolator decelerate = new CubicBezier(0f, 0f, 0.2f, 1f);
    public static final Interpolator D = decelerate;
    /** Sliding in or out of view: ease-out. */
    public static final Interpolator SLIDE = new CubicBezier(0f, 0f, 0.2f, 1f);
    public static final Interpolator SlideInInterpolator = SLIDE;
    /** A slide between two resting positions: ease-in-out. */
    public static final Interpolator SLIDE_EASE = new CubicBezier(0.4f, 0f, 0.2f, 1f);
    /** A list springing back after a pull: ease-out. */
    public static final Interpolator REBOUND = new CubicBezier(0f, 0f, 0.58f, 1f);
    /** Barrage items rising and fading: ease-out. */
    public static final Interpolator barrageEase = new CubicBezier(0.25f, 0.46f, 0.45f, 0.94f);
    /** Background dimming: ease-out. */
    public static final Interpolator DimInterpolator = new CubicBezier(0f, 0f, 0.58f, 1f);
    /** Scaling: ease-in-out. */
    public static final Interpolator SCALE_EASE = new CubicBezier(0.42f, 0f, 0.58f, 1f);
    /** Two views swapping places: ease-in-out. */
    public static final Interpolator EXCHANGE_INTERPOLATOR = new CubicBezier(0.4f, 0f, 0.2f, 1f);

    private EaseInterpolators() {
    }

    /** The CSS "ease" curve as a static function. */
    public static final class EaseInterpolator {
        private EaseInterpolator() {
        }

        public static float getInterpolation(float input) {
            return EASE.getInterpolation(input);
        }
    }

    /** The CSS "ease-in" curve as a static function: slow start, fast finish. */
    public static final class EaseInInterpolator {
        private static final Interpolator EASE_IN = new CubicBezier(0.42f, 0f, 1f, 1f);

        private EaseInInterpolator() {
        }

        public static float getInterpolation(float input) {
            return EASE_IN.getInterpolation(input);
        }
    }

    /** Cubic bezier through (0,0), (x1,y1), (x2,y2), (1,1); x is time, y is progress. */
    static final class CubicBezier implements Interpolator {
        private final float x1, y1, x2, y2;

        CubicBezier(float x1, float y1, float x2, float y2) {
            this.x1 = x1;
            this.y1 = y1;
            this.x2 = x2;
            this.y2 = y2;
        }

        private static float bezier(float t, float p1, float p2) {
            float u = 1f - t;
            return 3f * u * u * t * p1 + 3f * u * t * t * p2 + t * t * t;
        }

        @Override
        public float getInterpolation(float input) {
            if (input <= 0f) return 0f;
            if (input >= 1f) return 1f;
            // x(t) rises monotonically for control x in [0,1], so bisection finds t with x(t) = input.
            float lo = 0f, hi = 1f, t = input;
            for (int i = 0; i < 24; i++) {
                float x = bezier(t, x1, x2);
                if (Math.abs(x - input) < 1e-5f) break;
                if (x < input) lo = t; else hi = t;
                t = (lo + hi) / 2f;
            }
            return bezier(t, y1, y2);
        }
    }
}
