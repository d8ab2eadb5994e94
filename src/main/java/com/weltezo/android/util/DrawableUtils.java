package com.weltezo.android.util;

import android.animation.ArgbEvaluator;
import android.graphics.Outline;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewOutlineProvider;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.core.content.ContextCompat;

import com.draratro.android.R;
import com.draratro.android.app.AppGlobals;

/**
 * Background drawables and rounded corners. Rounding a view clips it to an outline, so the
 * background and the content (e.g. an image) are both rounded, and later background changes keep
 * the rounding.
 */
public class DrawableUtils {

    private static final ArgbEvaluator ARGB_EVALUATOR = new ArgbEvaluator();

    /**
     * A rectangle filled with the colour, every corner rounded by radius pixels.
     */
    public static GradientDrawable createSolidDrawable(@ColorInt int color, float radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(color);
        drawable.setCornerRadius(radius);
        return drawable;
    }

    /**
     * As createSolidDrawable(int, float), with radii in the order top left, top right, bottom
     * right, bottom left.
     */
    public static GradientDrawable createSolidDrawable(@ColorInt int color, float[] radii) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(color);
        drawable.setCornerRadii(new float[]{radii[0], radii[0], radii[1], radii[1],
                radii[2], radii[2], radii[3], radii[3]});
        return drawable;
    }

    /**
     * The theme gradient (colorPrimaryStart at the top left to colorPrimaryEnd at the bottom
     * right) with rounded corners; a radius of half the size or more gives a circle or pill.
     */
    public static GradientDrawable createThemeGradient(int radius) {
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{
                ContextCompat.getColor(AppGlobals.getAppContext(), R.color.colorPrimaryStart),
                ContextCompat.getColor(AppGlobals.getAppContext(), R.color.colorPrimaryEnd)});
        drawable.setCornerRadius(radius);
        return drawable;
    }

    /**
     * As createThemeGradient(int), drawn with the given alpha (0 transparent to 255 opaque).
     */
    public static GradientDrawable createThemeGradient(int radius, int alpha) {
        GradientDrawable drawable = createThemeGradient(radius);
        drawable.setAlpha(alpha);
        return drawable;
    }

    /**
     * A mutated copy of the drawable resource tinted with the colour, so other users of the same
     * resource keep their look.
     */
    public static Drawable tintDrawable(@DrawableRes int resId, @ColorInt int color) {
        Drawable drawable = ContextCompat.getDrawable(AppGlobals.getAppContext(), resId).mutate();
        drawable.setTint(color);
        return drawable;
    }

    /**
     * ARGB blend: fraction 0 gives from, 1 gives to.
     */
    public static int evaluateColor(@ColorInt int from, @ColorInt int to, float fraction) {
        return (int) ARGB_EVALUATOR.evaluate(fraction, from, to);
    }

    /**
     * Rounds the view by half its shorter side (a circle or a pill), following later size changes.
     */
    public static void applyDefaultCornerRadius(View view) {
        view.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View v, Outline outline) {
                outline.setRoundRect(0, 0, v.getWidth(), v.getHeight(),
                        Math.min(v.getWidth(), v.getHeight()) / 2f);
            }
        });
        view.setClipToOutline(true);
    }

    public static void applyCornerRadius(View view, float radius) {
        view.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View v, Outline outline) {
                outline.setRoundRect(0, 0, v.getWidth(), v.getHeight(), radius);
            }
        });
        view.setClipToOutline(true);
    }

    /**
     * Radii in the order top left, top right, bottom right, bottom left. An outline has one
     * radius, so equal radii, or a rounded top (or bottom) pair with the other pair 0, are drawn
     * exactly; any other mix uses the largest radius on every corner.
     */
    public static void applyCornerRadii(View view, float[] radii) {
        final float topLeft = radii[0];
        final float topRight = radii[1];
        final float bottomRight = radii[2];
        final float bottomLeft = radii[3];
        view.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View v, Outline outline) {
                int width = v.getWidth();
                int height = v.getHeight();
                if (topLeft == topRight && bottomRight == 0 && bottomLeft == 0) {
                    // The bottom corners are pushed below the view, so only the top is rounded.
                    outline.setRoundRect(0, 0, width, height + (int) Math.ceil(topLeft), topLeft);
                } else if (bottomLeft == bottomRight && topLeft == 0 && topRight == 0) {
                    outline.setRoundRect(0, -(int) Math.ceil(bottomLeft), width, height, bottomLeft);
                } else {
                    outline.setRoundRect(0, 0, width, height,
                            Math.max(Math.max(topLeft, topRight), Math.max(bottomRight, bottomLeft)));
                }
            }
        });
        view.setClipToOutline(true);
    }
}
