/*
 * Full-screen pager over a list of picture URLs passed as an extra. It opens at a given index and
 * shows a current/total counter. Each page loads through Glide into a zoomable PhotoView. When a
 * URL has an x-oss-process query, the URL without its query is loaded as the full image and the
 * given URL serves as the thumbnail. Tapping a picture closes the screen through the exit
 * transition, and the activity finishes at once when the list is empty.
 */
package com.weltezo.android.module.user.view;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.transition.Fade;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

import com.au.beldelix.collection.CollectionUtil;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.github.chrisbanes.photoview.PhotoView;
import com.weltezo.android.widget.BasePagerAdapter;
import com.weltezo.android.widget.parallaxbacklayout.ParallaxBack;
import com.weltezo.android.widget.parallaxbacklayout.ParallaxBackHelper;
import com.draratro.android.R;
import com.draratro.android.base.WeltezoBaseActivity;
import com.draratro.android.log.AppLogger;

import java.util.Collection;
import java.util.List;
import java.util.Locale;

@ParallaxBack(edgeMode = ParallaxBack.EdgeMode.EDGE)
public class PreviewActivity extends WeltezoBaseActivity {

    public static final String EXTRA_URL_LIST = "extra_url_list";
    public static final String EXTRA_PIC_INDEX = "extra_pic_index";

    private TextView mTvPicCount;
    private ViewPager mViewPager;

    private PictureAdapter mAdapter;
    private List<String> urlList;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Window features must be requested before any content is added, so this comes before
        // super.onCreate.
        getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);

        super.onCreate(savedInstanceState);

        urlList = getExtraSafe().getStringArrayList(EXTRA_URL_LIST);
        // With nothing to show, the activity finishes and returns before any view is looked up.
        if (CollectionUtil.isEmpty((Collection) urlList)) {
            finish();
            return;
        }

        setupWindowAnimations();
        ParallaxBackHelper.setup(this);
        setFinishOnTouchOutside(true);

        mViewPager = findViewById(R.id.view_pager);
        mTvPicCount = findViewById(R.id.tv_pic_count);

        mAdapter = new PictureAdapter(this, urlList);
        mViewPager.setAdapter(mAdapter);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // The counter is 1-based: page index 2 of 5 URLs shows "3/5".
                mTvPicCount.setText(String.format(Locale.CHINA, "%d/%d", position + 1, urlList.size()));
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Bundle.getInt returns 0 when the extra is absent. Index 0 is already the pager's
        // starting page, so only later indices, and only with more than one picture, move it.
        int startIndex = getExtraSafe().getInt(EXTRA_PIC_INDEX);
        if (startIndex > 0 && urlList.size() > 1) {
            mViewPager.setCurrentItem(startIndex);
        }

        // Set directly because a pager left at index 0 fires no page change, so onPageSelected
        // would never write it. For example, startIndex 0 with 3 URLs shows "1/3".
        mTvPicCount.setText(String.format(Locale.CHINA, "%d/%d", startIndex + 1, urlList.size()));
    }

    private void setupWindowAnimations() {
        Fade fade = new Fade();
        // A 300 ms fade for the window's enter transition.
        fade.setDuration(300);
        getWindow().setEnterTransition(fade);
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.activity_picture;
    }

    @Override
    protected boolean showDefaultHeaderView() {
        return false;
    }

    @Override
    protected boolean isOrientationPortrait() {
        return false;
    }

    /**
     * A non-static inner class, so page taps can call the activity's finishAfterTransition.
     */
    class PictureAdapter extends BasePagerAdapter<String> {
        public PictureAdapter(Context context, List<String> datas) {
            super(context, datas);
        }

        @Override
        protected View bindView(@NonNull ViewGroup parent, int viewType) {
            return mLayoutInflater.inflate(R.layout.item_picture, parent, false);
        }

        @Override
        protected void bindData(View itemView, String data, int pos) {

            // An empty URL leaves its page blank with no click handler.
            if (TextUtils.isEmpty(data)) {
                return;
            }

            PhotoView photoView = itemView.findViewById(R.id.photo_view);

            photoView.setOnClickListener(v -> finishAfterTransition());

            // 获取原始的url
            String picUrl = data;
            String originalUrl = getOriginalUrl(picUrl);

            RequestManager requestBuilder = Glide.with(photoView);
            // Example: "…/a.jpg?x-oss-process=x" loads "…/a.jpg" as the full image with the
            // original URL as its thumbnail. A URL without that parameter is loaded once.
            if (picUrl.equals(originalUrl)) {
                requestBuilder.load(picUrl).into(photoView);
            } else {
                requestBuilder
                        .load(getOriginalUrl(picUrl))
                        .thumbnail(Glide.with(photoView).load(picUrl))
                        .into(photoView);
            }
        }
    }

    /**
     * Returns the URL with its query removed when x-oss-process is non-empty, and the input
     * unchanged otherwise. Empty input comes back as it is.
     */
    private static String getOriginalUrl(String picUrl) {
        if (TextUtils.isEmpty(picUrl)) {
            return picUrl;
        }

        AppLogger.log("picUrl = %s", picUrl);

        Uri uri = Uri.parse(picUrl);

        String action = uri.getQueryParameter("x-oss-process");
        AppLogger.log("action = %s", action);

        if (!TextUtils.isEmpty(action)) {
            // clearQuery drops every query parameter, not only x-oss-process.
            String originalUrl = uri.buildUpon().clearQuery().toString();
            AppLogger.log("originalUrl = %s", originalUrl);
            return originalUrl;
        }

        return picUrl;
    }
}
