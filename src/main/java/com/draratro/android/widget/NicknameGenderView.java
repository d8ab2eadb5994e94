/*
 * Shows a user's nickname next to a small gender icon in one horizontal row. At construction the
 * view inflates its two children, reads the styled attributes into fields, and applies the text
 * size, color, width cap, bold style and icon size and margin. setNicknameAndGender picks the text
 * color and icon visibility from the kind of user, then sets the icon through updateGenderIcon.
 * updateNickname and updateGender change only the text or the icon and keep the color and
 * visibility from the last full update.
 */
package com.draratro.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.weltezo.android.AppStyleables;
import com.weltezo.android.polo.User;
import com.weltezo.android.util.AvatarLoader;
import com.weltezo.android.util.ScreenUtils;
import com.draratro.android.R;
import com.draratro.android.app.AppGlobals;
import com.draratro.android.utils.DisplayTextUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 用户的昵称和性别显示
 */
public class NicknameGenderView extends LinearLayout {

    /**
     * These defaults are converted to pixels once, when the class loads.
     */
    private static final int   DEFAULT_TEXT_SIZE        = ScreenUtils.dpToPx(12);
    private static final int   DEFAULT_ICON_SIZE        = ScreenUtils.dpToPx(12);
    private static final int   DEFAULT_ICON_MARGIN_TEXT = ScreenUtils.dpToPx(2);
    private static final int   DEFAULT_TEXT_STYLE       = TextStyle.NORMAL;
    /**
     * A value of -1 means no width cap: initView only applies the cap when the value is 0 or more.
     */
    private static final int   DEFAULT_TEXT_MAX_LENGTH  = -1;@ColorInt
    private static final int   DEFAULT_TEXT_COLOR = ContextCompat.getColor(AppGlobals.getAppContext(), R.color.default_text1);
    private static final boolean DEFAULT_SHOW_GENDER = true;
    /**
     * Defaults to false, so identity users have their gender icon hidden unless the attribute
     * turns it on.
     */
    private static final boolean DEFAULT_ALWAYS_SHOW_GENDER = false;private TextView mTvNickname;
    private ImageView mIvGender;
    private int       mTextSize;
    private int       mTextStyle;
    private int       mIconSize;
    @ColorInt
    private int       mTextColor;
    private int       mTextMaxLength;
    private int       mIconMarginText;
    /**
     * Consulted only for identity users, and then isShowGender still has the final say;
     * isShowGender also decides visibility for every other user.
     */
    private boolean isAlwaysShowGender;
    private boolean   isShowGender;

    public NicknameGenderView(Context context) {
        this(context, null);
    }

    public NicknameGenderView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NicknameGenderView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(attrs, defStyleAttr);
    }private void initView(AttributeSet attrs, int defStyleAttr) {
        // Attaching to this adds the layout's children directly to this row, so the findViewById
        // calls must come after it.
        LayoutInflater.from(getContext()).inflate(R.layout.view_nickname_gender, this, true);
        mTvNickname = findViewById(R.id.nickname);
        mIvGender = findViewById(R.id.gender);

        // init attrs
        TypedArray ta = getContext().obtainStyledAttributes(attrs, AppStyleables.Styleable.NicknameGenderView, defStyleAttr, 0);
        // Each index is a position in AppStyleables.Styleable.NicknameGenderView, and each getter
        // falls back to the matching default when the attribute is absent.
        mTextSize = ta.getDimensionPixelSize(6, DEFAULT_TEXT_SIZE);
        mIconSize = ta.getDimensionPixelSize(2, DEFAULT_ICON_SIZE);
        mTextColor = ta.getColor(4, DEFAULT_TEXT_COLOR);
        mTextMaxLength = ta.getInt(5, DEFAULT_TEXT_MAX_LENGTH);
        // getDimensionPixelOffset truncates toward zero, while the sizes above use
        // getDimensionPixelSize, which rounds.
        mIconMarginText = ta.getDimensionPixelOffset(1, DEFAULT_ICON_MARGIN_TEXT);
        mTextStyle = ta.getInt(7, DEFAULT_TEXT_STYLE);
        isAlwaysShowGender = ta.getBoolean(0, DEFAULT_ALWAYS_SHOW_GENDER);
        isShowGender = ta.getBoolean(3, DEFAULT_SHOW_GENDER);
        // The TypedArray goes back to its pool here, so every read must happen before this line.
        ta.recycle();

        // text view
        mTvNickname.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
        mTvNickname.setTextColor(mTextColor);
        // The limit is applied in ems, not characters; for example, 5 caps the width at five ems,
        // and the default of -1 skips the call.
        if (mTextMaxLength >= 0) mTvNickname.setMaxEms(mTextMaxLength);
        // Only BOLD changes the typeface; any other value keeps the layout's default.
        if (mTextStyle == TextStyle.BOLD) mTvNickname.setTypeface(Typeface.DEFAULT_BOLD);

        // gender icon
        LinearLayout.LayoutParams lp = (LayoutParams) mIvGender.getLayoutParams();
        // The cast relies on the icon having LinearLayout params; the icon is made square at
        // mIconSize and spaced from the text by mIconMarginText.
        lp.height = lp.width = mIconSize;
        lp.leftMargin = mIconMarginText;
        mIvGender.setLayoutParams(lp);

        // Set after inflation so the text and icon sit side by side, centered vertically.
        this.setOrientation(HORIZONTAL);
        this.setGravity(Gravity.CENTER_VERTICAL);
    }

    /**
     * Only the text changes here; the color and icon visibility stay as the last
     * setNicknameAndGender left them.
     */
    public void updateNickname(String nickname) {
        mTvNickname.setText(nickname);
    }

    public void updateGender(int gender) {
        updateGenderIcon(gender);
    }

    /**
     * A null user clears the text and the icon image but leaves the text color and icon visibility
     * unchanged.
     */
    public void setNicknameAndGender(User iUser) {
        if (iUser == null) {
            mTvNickname.setText("");
            mIvGender.setImageDrawable(null);
            return;
        }
        mTvNickname.setText(iUser.nickName);
        // The identity check comes first, so an identity user is never handled by the VARIANT_ID_B
        // branch. Both of those branches use the red theme color; all other users get the
        // configured mTextColor.
        if (AvatarLoader.isIdentityUser(iUser)) {
            mTvNickname.setTextColor(ContextCompat.getColor(getContext(), R.color.themecolor_red));
            if (!isAlwaysShowGender) {
                mIvGender.setVisibility(View.GONE);
            } else {
                if (isShowGender) {
                    mIvGender.setVisibility(View.VISIBLE);
                } else {
                    mIvGender.setVisibility(View.GONE);
                }
            }
        } else if (iUser.userId == DisplayTextUtils.VARIANT_ID_B) {
            mTvNickname.setTextColor(ContextCompat.getColor(getContext(), R.color.themecolor_red));
            if (isShowGender) {
                mIvGender.setVisibility(View.VISIBLE);
            } else {
                mIvGender.setVisibility(View.GONE);
            }
        } else {
            // The configured color has to be set again because an earlier call on this view may
            // have turned it red.
            mTvNickname.setTextColor(mTextColor);
            if (isShowGender) {
                mIvGender.setVisibility(View.VISIBLE);
            } else {
                mIvGender.setVisibility(View.GONE);
            }
        }
        // The icon image is set whatever the visibility, so a view that is hidden now still holds
        // the right icon if it is shown later.
        updateGenderIcon(iUser.gender);
    }

    private void updateGenderIcon(int gender) {
        // 1: male, 2: female, anything else: no icon
        switch (gender) {
            case 1:
                mIvGender.setImageResource(R.drawable.ic_male_small);
                break;
            case 2:
                mIvGender.setImageResource(R.drawable.ic_female_small);
                break;
            default:
                // Clearing the image stops a reused view from keeping the previous user's icon.
                mIvGender.setImageDrawable(null);
                break;
        }
    }

    /**
     * SOURCE retention drops the annotation at compile time; the values stay plain ints compared
     * against the attribute read at index 7.
     */
    @Retention(RetentionPolicy.SOURCE)
    @interface TextStyle {
        int NORMAL = 0;
        int BOLD   = 1;
    }
}
