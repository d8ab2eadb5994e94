/*
 * Shows up to a set number of image URLs as circular images in a row, each overlapping the one
 * before it. The constructor reads the maximum count, image size and padding from styled
 * attributes. setImageUris drops empty URLs, reuses existing child ImageViews, hides the surplus
 * ones and creates any that are missing. New views get a white background, padding, and left
 * offsets that step by 0.625 of the image size. Glide then loads each URL into its view with a
 * circle crop and a cross-fade.
 */
package com.draratro.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.au.beldelix.collection.CollectionUtil;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.weltezo.android.AppStyleables;
import com.weltezo.android.util.DrawableUtils;
import com.weltezo.android.util.ScreenUtils;
import com.weltezo.android.widget.chain.ViewChain;
import com.weltezo.android.widget.chain.ViewChainFactory;
import com.draratro.android.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * 一个重复覆盖的图片容器控件
 */
public class OverlayImgContainer extends FrameLayout {
    /**
     * Used when the attribute at index 2 is absent.
     */
    private static final int MAX_IMG_COUNT = 6;
    private int mMaxImgCount = MAX_IMG_COUNT;
    private int mImgSize;
    private int mImgPadding;

    public OverlayImgContainer(Context context) {
        this(context, null);
    }

    public OverlayImgContainer(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public OverlayImgContainer(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public OverlayImgContainer(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    private void init(@NonNull Context context, @Nullable AttributeSet attrs) {
        final TypedArray array = context.obtainStyledAttributes(attrs, AppStyleables.Styleable.OverlayImgContainer);
        // The indexes are positions in AppStyleables.Styleable.OverlayImgContainer; the image size
        // defaults to 36dp and the padding to 1dp.
        mMaxImgCount = array.getInt(2, MAX_IMG_COUNT);
        mImgSize = array.getDimensionPixelSize(1, ScreenUtils.dpToPx(36));
        mImgPadding = array.getDimensionPixelSize(0, ScreenUtils.dpToPx(1));
        array.recycle();
    }

    /**
     * Sets the visibility of every child from startIndex to the end; a negative start is treated
     * as 0.
     */
    private void makeAllChildrenVisible(int startIndex, int visibility) {
        final int childCount = getChildCount();
        for (int i = Math.max(startIndex, 0); i < childCount; i++) {
            final View childAt = getChildAt(i);
            childAt.setVisibility(visibility);
        }
    }

    public void setImageUris(List<String> images) {
        final List<String> iamageList = new ArrayList<>();
        // Copies only non-empty strings, so blank URLs take no slot.
        CollectionUtil.addAllMatching((Collection) iamageList, (Collection) images, s -> !TextUtils.isEmpty((String) s));
        // For example, a cap of 6 with 8 usable URLs gives 6; with 2 usable URLs it gives 2.
        final int size = Math.min(mMaxImgCount, iamageList.size());
        final int childCount = getChildCount();
        // Counts the views still missing; for example, 2 children and a size of 5 give 3 new
        // views.
        final int addCount = childCount < size ? size - childCount : 0;
        // All children are made visible first, then everything from index size onward is hidden.
        // For example, 6 children with a size of 3 hides children 3 to 5.
        makeAllChildrenVisible(0, VISIBLE);
        if (childCount > size) makeAllChildrenVisible(size, GONE);
        List<ImageView> imageViews;
        if (addCount > 0) {
            // When the row grows, every existing child is kept and the new views are appended, so
            // the list length equals size.
            imageViews = collectChildViews(childCount);
            final List<ImageView> imageViewList = createAvatarImageViews(addCount);
            imageViews.addAll(imageViewList);
        } else {
            // Otherwise the first size children are taken, which are exactly the ones left visible
            // above.
            imageViews = collectChildViews(size);
        }
        // With a size of 0 the list is empty, all children are already hidden, and nothing is
        // loaded.
        if (CollectionUtil.isEmpty((Collection) imageViews)) return;
        // URL i goes into view i. Each load uses a circle crop and a 200 ms cross-fade, and is
        // tied to its view through Glide.with(imageView).
        for (int i = 0; i < size; i++) {
            final String imageUrl = iamageList.get(i);
            final ImageView imageView = imageViews.get(i);
            ((RequestBuilder) Glide.with(imageView).asDrawable().circleCrop())
                    .transition(DrawableTransitionOptions.withCrossFade(200))
                    .load(imageUrl)
                    .into(imageView);
        }
    }

    /**
     * 截取当前的imageView
     *
     * @param size 需要截取多少个
     * @return List<ImageView>
     */
    private List<ImageView> collectChildViews(int size) {
        // Every child is cast to ImageView, so this container must hold only ImageViews.
        final List<ImageView> imageViewList = new ArrayList<>();
        final int childCount = getChildCount();
        // Clamped so that asking for more views than exist returns only the existing ones.
        final int subIndex = Math.min(size, childCount);
        for (int i = 0; i < subIndex; i++) {
            final View view = getChildAt(i);
            imageViewList.add((ImageView) view);
        }
        return imageViewList;
    }

    /**
     * 创建一批头像控件
     *
     * @param size 需要创建的ViewCount
     * @return List<ImageView>
     */
    private List<ImageView> createAvatarImageViews(int size) {
        // Returns null for a size of 0 or less; setImageUris only calls this when addCount is
        // positive.
        if (size <= 0) return null;
        // The existing child count is the starting index, so new views continue the offset
        // sequence after the current children.
        final int count = getChildCount();
        final List<ImageView> imageViewList = new ArrayList<>();
        final ViewChain viewChain = ViewChainFactory.with(this);
        for (int i = 0; i < size; i++) {
            final ImageView imageView = new ImageView(getContext());
            // The background comes from DrawableUtils with white and half of mImgSize; the padding
            // insets the loaded image by mImgPadding on every side inside it.
            final Drawable drawable = DrawableUtils.createSolidDrawable(getResources().getColor(R.color.white), mImgSize / 2);
            imageView.setBackground(drawable);
            imageView.setPadding(mImgPadding, mImgPadding, mImgPadding, mImgPadding);
            // Each view is mImgSize square with a left margin of (int)(mImgSize * 0.625) times its
            // index. For a 36 px size the step is 22 px, so the views sit at 0, 22 and 44, and
            // each overlaps the one before it by 14 px.
            viewChain.add(imageView)
                    .size(mImgSize)
                    .marginLeft((int) (mImgSize * 0.625f) * (count + i));
            imageViewList.add(imageView);
        }
        // All views queued on the chain for this container are applied together after the loop.
        viewChain.apply();
        return imageViewList;
    }
}
