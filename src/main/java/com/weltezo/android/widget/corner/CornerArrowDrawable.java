/*
 * A drawable that fills its bounds with a rounded rectangle merged with a quarter-disc at one
 * corner, in a solid colour or a diagonal gradient. The two factories choose the top-left or
 * top-right corner, plus the edge used for padding. Each bounds change sets up the paint, rebuilds
 * both shapes and unions them into combinedPath, which draw paints in a single call. Paint setup
 * runs inside onBoundsChange, so when no colour has been set it reaches the Asserts check.
 */
package com.weltezo.android.widget.corner;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.au.beldelix.scheduling.Asserts;

public class CornerArrowDrawable extends Drawable {

  private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

  private Path roundRectPath = new Path();
  private Path arrowPath = new Path();
  private Path combinedPath = new Path();

  private LinearGradient gradient;
  private RectF bounds = new RectF();
  private RectF arrowBounds = new RectF();

  private Context context;
  private float[] radii;

  /**
   * Boxed so that null means unset: a start colour alone gives a solid fill, and both colours give
   * a gradient.
   */
  private Integer startColor;
  private Integer endColor;

  private float cornerRadius;
  private float arrowSize;
  private float padding;

  private int cornerGravity;
  private int edgeGravity;

  private CornerArrowDrawable(Context context, int cornerGravity, int edgeGravity) {
    super();
    this.context = context;
    this.cornerGravity = cornerGravity;
    this.edgeGravity = edgeGravity;
    // Sizes are given in dp and converted to pixels for this display's density.
    this.cornerRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20,
        this.context.getResources().getDisplayMetrics());
    this.arrowSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
        this.context.getResources().getDisplayMetrics());
    this.padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0,
        this.context.getResources().getDisplayMetrics());
    // Eight values, an x and a y radius for each of the four corners, all the same.
    radii = new float[] { this.cornerRadius, this.cornerRadius, this.cornerRadius,
        this.cornerRadius, this.cornerRadius, this.cornerRadius, this.cornerRadius,
        this.cornerRadius };
  }

  public static CornerArrowDrawable createTopLeft(Context context) {
    return new CornerArrowDrawable(context, Gravity.TOP | Gravity.LEFT, Gravity.LEFT);
  }

  public static CornerArrowDrawable createTopRight(Context context) {
    return new CornerArrowDrawable(context, Gravity.TOP | Gravity.RIGHT, Gravity.RIGHT);
  }

  public CornerArrowDrawable setColor(int color) {
    // Clearing the end colour and the cached gradient sends applyPaint to the solid-colour branch.
    startColor = color;
    endColor = null;
    gradient = null;
    invalidateSelf();
    return this;
  }

  public CornerArrowDrawable setGradientColors(int startColor, int endColor) {
    this.startColor = startColor;
    this.endColor = endColor;
    gradient = null;
    invalidateSelf();
    return this;
  }

  @Override protected void onBoundsChange(final Rect bounds) {
    super.onBoundsChange(bounds);
    // Paths are reset first because the add and arc calls below append to them.
    roundRectPath.reset();
    arrowPath.reset();
    combinedPath.reset();

    // Gradient endpoints depend on the bounds, so the cached one is dropped and built again.
    gradient = null;
    applyPaint(paint);
    updateRoundRect();
    updateArrowPath();

    // The union makes one outline, so the overlapping corner is filled once.
    combinedPath.op(roundRectPath, arrowPath, Path.Op.UNION);
  }

  private void applyPaint(final Paint paint) {
    if (null != gradient) {
      paint.setShader(gradient);
    } else if (null != startColor && null != endColor) {
      final Rect bounds = getBounds();
      // Runs from the top-left to the bottom-right of the bounds for a diagonal blend, and CLAMP
      // holds the end colours past those points.
      gradient =
          new LinearGradient(bounds.left, bounds.top, bounds.right, bounds.bottom, startColor,
              endColor, Shader.TileMode.CLAMP);
      paint.setShader(gradient);
    } else if (null != startColor) {
      paint.setShader(null);
      paint.setColor(startColor);
    } else {
      Asserts.check(false, "You must call setColor method.");
    }
  }

  private void updateRoundRect() {
    final Rect bounds = getBounds();
    this.bounds = new RectF(0, 0, bounds.width(), bounds.height());
    roundRectPath.addRoundRect(this.bounds, radii, Path.Direction.CCW);
  }

  private void updateArrowPath() {
    final Rect bounds = getBounds();
    // A square of side 2 * arrowSize whose inscribed circle gives the arc, e.g. 16dp at density 2
    // is 32px, so the square is 64px.
    arrowBounds.set(0, 0, arrowSize * 2, arrowSize * 2);
    switch (cornerGravity) {
      case Gravity.TOP | Gravity.LEFT:
        // Sweeps 90 degrees from the circle's left point to its top point, then draws a line to
        // its centre; filling closes the shape into a quarter-disc.
        arrowPath.arcTo(arrowBounds, 180, 90, true);
        arrowPath.lineTo(arrowSize, arrowSize);
        break;
      case Gravity.TOP | Gravity.RIGHT:
        // Moves the square to the right edge, e.g. width 300 and side 64 put its left side at 236.
        arrowBounds.offset(bounds.width() - arrowSize * 2, 0);
        arrowPath.arcTo(arrowBounds, 270, 90, true);
        // Lines go to the circle's centre and then up to the top edge before the fill closes the
        // shape.
        arrowPath.lineTo(bounds.right - arrowSize, arrowSize);
        arrowPath.lineTo(bounds.right - arrowSize, 0);
        break;
      case Gravity.BOTTOM | Gravity.LEFT:
        arrowBounds.offset(0, bounds.bottom - arrowSize * 2);
        arrowPath.arcTo(arrowBounds, 90, 90, true);
        arrowPath.lineTo(arrowSize, bounds.bottom - arrowSize);
        break;
      case Gravity.BOTTOM | Gravity.RIGHT:
        arrowBounds.offset(bounds.width() - arrowSize * 2, bounds.height() - arrowSize * 2);
        arrowPath.arcTo(arrowBounds, 0, 90, true);
        arrowPath.lineTo(bounds.right - arrowSize, bounds.bottom - arrowSize);
        arrowPath.lineTo(bounds.right, bounds.bottom - arrowSize);
        break;
    }
  }

  @Override public void draw(@NonNull Canvas canvas) {
    canvas.drawPath(combinedPath, paint);
  }

  @Override public void setAlpha(int alpha) {
    paint.setAlpha(alpha);
  }

  @Override public void setColorFilter(@Nullable ColorFilter colorFilter) {
    paint.setColorFilter(colorFilter);
  }

  @Override public int getOpacity() {
    // Anti-aliased curved edges leave pixels only partly covered, so the result is never opaque.
    return PixelFormat.TRANSLUCENT;
  }

  @Override public boolean getPadding(@NonNull Rect padding) {
    // Only the edge named by edgeGravity gets the inset; any other gravity returns false, meaning
    // no padding.
    switch (edgeGravity) {
      case Gravity.TOP:
        padding.set(0, (int) this.padding, 0, 0);
        break;
      case Gravity.BOTTOM:
        padding.set(0, 0, 0, (int) this.padding);
        break;
      case Gravity.LEFT:
        padding.set((int) this.padding, 0, 0, 0);
        break;
      case Gravity.RIGHT:
        padding.set(0, 0, (int) this.padding, 0);
        break;
      default:
        return false;
    }
    return true;
  }
}
