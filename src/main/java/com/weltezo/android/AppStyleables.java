/*
 * Collects the app's styleable arrays from the generated R class under one nested class, so custom
 * views can pass them to obtainStyledAttributes by the same names.
 */
package com.weltezo.android;

/**
 * Styleable arrays of the app's custom views, declared in res/values/attrs.xml. The views read
 * attributes by their position in these arrays.
 */
public final class AppStyleables {

    /**
     * Each field holds the same array object as the R.styleable field of the same name; only the
     * arrays are gathered here, not the index constants of single attributes.
     */
    public static final class Styleable {
        public static final int[] PublishStateView = R.styleable.PublishStateView;
        public static final int[] ResizeSrcImageView = R.styleable.ResizeSrcImageView;
        public static final int[] RotateBackground = R.styleable.RotateBackground;
        public static final int[] BubbleView = R.styleable.BubbleView;
        public static final int[] FlashAnimationView = R.styleable.FlashAnimationView;
        public static final int[] IdentityImageView = R.styleable.IdentityImageView;
        public static final int[] AudioLayout = R.styleable.AudioLayout;
        public static final int[] FadeTextView = R.styleable.FadeTextView;
        public static final int[] WaveLineView = R.styleable.WaveLineView;
        public static final int[] NewVoteView = R.styleable.NewVoteView;
        public static final int[] VoteView = R.styleable.VoteView;
        public static final int[] CountdownView = R.styleable.CountdownView;
        public static final int[] NicknameGenderView = R.styleable.NicknameGenderView;
        public static final int[] CustomSwitch = R.styleable.CustomSwitch;
        public static final int[] FollowButton = R.styleable.FollowButton;
        public static final int[] OverlayImgContainer = R.styleable.OverlayImgContainer;
        public static final int[] BannerView = R.styleable.BannerView;
        public static final int[] LinearBarrage = R.styleable.LinearBarrage;
    }
}
