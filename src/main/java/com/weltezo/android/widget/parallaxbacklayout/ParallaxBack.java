package com.weltezo.android.widget.parallaxbacklayout;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an activity that the user can close by swiping it to the right (see
 * {@link ParallaxBackHelper}). The mark is read from the activity's own class, so a subclass that
 * wants it carries it too.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ParallaxBack {

    /** Where a swipe may start. */
    EdgeMode edgeMode() default EdgeMode.FULLSCREEN;

    enum EdgeMode {
        /** Anywhere on the screen. */
        FULLSCREEN,
        /** Only at the left edge. */
        EDGE
    }
}
