/*
 * Shows an avatar image with a small identity badge, both inflated from a layout into this
 * ConstraintLayout; the badge drawable comes from an XML attribute, its size is recomputed from
 * the view's inner size on each size change, and setShowIdentityIcon toggles it.
 */
package com.weltezo.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.DrawableRes;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.weltezo.android.AppStyleables;
import com.weltezo.android.util.ScreenUtils;
import com.draratro.android.R;
import com.draratro.android.log.AppLogger;

public class IdentityImageView extends ConstraintLayout {

    /**
     * Fallback for the identity size attribute.
     */
    public static final int MIN_IDENTITY_SIZE = ScreenUtils.dpToPx(10);

    /**
     * -1 marks an offset attribute not given in XML.
     */
    int identitySize = -1;
    int right = -1;
    int bottom = -1;
    int left = -1;
    int top = -1;
    private boolean showIdentityIcon = false;
    @DrawableRes
    int identityRes;
    private ImageView mIvAvatar, mIvIdentity;

    public IdentityImageView(Context context) {
        this(context, null);
    }

    public IdentityImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IdentityImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, AppStyleables.Styleable.IdentityImageView);
        identitySize = typedArray.getDimensionPixelSize(2, MIN_IDENTITY_SIZE);
        // Falls back to the ic_identity drawable when no badge drawable is set.
        identityRes = typedArray.getResourceId(1, R.drawable.ic_identity);
        showIdentityIcon = typedArray.getBoolean(5, false);
        left = typedArray.getDimensionPixelSize(3, -1);
        right = typedArray.getDimensionPixelSize(4, -1);
        top = typedArray.getDimensionPixelSize(6, -1);
        bottom = typedArray.getDimensionPixelSize(0, -1);
        typedArray.recycle();
        initView(context);
    }

    private void initView(Context context) {
        // Inflating with this as root attaches the layout's children, so both images can be found
        // right after.
        inflate(context, R.layout.view_identity_image, this);
        mIvAvatar = findViewById(R.id.iv_inside_avatar);
        mIvIdentity = findViewById(R.id.iv_inside_identity);
        mIvIdentity.setImageResource(identityRes);
    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        AppLogger.log("onSizeChanged (%d,%d)", w, h);
        // Badge size tiers on the smaller side inside padding. A 40 dp square with no padding is
        // over 36 and at most 50, so the badge is 14 dp; 24 dp or less gives it size 0.
        int minSize = Math.min(w - getPaddingStart() - getPaddingEnd(), h - getPaddingTop() - getPaddingBottom());
        ConstraintLayout.LayoutParams layoutParams = (LayoutParams) mIvIdentity.getLayoutParams();
        int size;
        if (minSize <= ScreenUtils.dpToPx(24)) {
            size = 0;
        } else if (minSize <= ScreenUtils.dpToPx(36)) {
            size = ScreenUtils.dpToPx(12);
        } else if (minSize <= ScreenUtils.dpToPx(50)) {
            size = ScreenUtils.dpToPx(14);
        } else {
            size = ScreenUtils.dpToPx(20);
        }
        AppLogger.log("identitySize = %d,MIN_IDENTITY_SIZE = %d,size = %d", identitySize, MIN_IDENTITY_SIZE, size);
        layoutParams.width = size;
        layoutParams.height = size;
        mIvIdentity.setLayoutParams(layoutParams);

        // Pins this view's layout params to the new size; setLayoutParams requests another layout
        // pass.
        ViewGroup.LayoutParams parentParams = getLayoutParams();
        parentParams.width = w;
        parentParams.height = h;
        setLayoutParams(parentParams);
    }

    /**
     * Returned so callers can load the avatar image themselves.
     */
    public ImageView getAvatarImageView() {
        return mIvAvatar;
    }


    /**
     * 显示身份图片
     */
    public void setShowIdentityIcon(boolean show) {
        showIdentityIcon = show;
        // GONE rather than INVISIBLE, so a hidden badge takes no space in the layout.
        mIvIdentity.setVisibility(show ? VISIBLE : GONE);
    }

}
