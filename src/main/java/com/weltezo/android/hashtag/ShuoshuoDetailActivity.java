/*
 * Shows one ShuoshuoDetailListFragment under a header whose back arrow and title are tinted white.
 * The content is built only by init, which runs from onHandleNewIntent: it reads HashTagInfo from
 * the extras, reads an optional publishId from the data URI into a static list model, and then
 * replaces any existing list fragment with a new one. Back presses reach the fragment before the
 * default handling.
 */
package com.weltezo.android.hashtag;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentTransaction;

import com.weltezo.android.polo.HashTagInfo;
import com.weltezo.android.shuoshuo.PublishDetailListModel;
import com.weltezo.android.shuoshuo.ShuoshuoDetailListFragment;
import com.weltezo.android.util.ToastUtil;
import com.weltezo.android.widget.WeltezoHeaderView;
import com.draratro.android.R;
import com.draratro.android.base.WeltezoBaseActivity;
import com.ui.statusbar.StatusBarUtils;

public class ShuoshuoDetailActivity extends WeltezoBaseActivity {

    /**
     * The whole extras bundle, which holds this HashTagInfo, is also handed to the new fragment as
     * its arguments.
     */
    public static final String KEY_HASH_TAG_INFO = "key_hash_tag_info";
    HashTagInfo mHashTagInfo;

    private ShuoshuoDetailListFragment mListFragment;

    @Override
    protected int getLayoutResID() {
        return R.layout.activity_shuoshuo_detail;
    }

    @Override
    protected boolean showDefaultHeaderView() {
        return false;
    }

    @Override
    protected WeltezoHeaderView getHeaderView() {
        return findViewById(R.id.header_view);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtils.setDarkIcons(this, false);
        // The title starts empty.
        initHeaderView("");
    }

    private void init(Intent intent) {
        Bundle arguments = intent.getExtras();
        if (arguments != null) {
            mHashTagInfo = arguments.getParcelable(KEY_HASH_TAG_INFO);
        }
        Uri data = intent.getData(); // 处理带有publishId参数的Uri
        if (data != null) {
            try {
                // A missing or non-numeric publishId makes Integer.valueOf throw, and the catch
                // treats it like a value below 1: publishId=0 shows a toast and finishes, while
                // publishId=42 sets a PublishDetailListModel for 42.
                int publishId = Integer.valueOf(data.getQueryParameter("publishId"));
                if (publishId < 1) {
                    throw new IllegalArgumentException("publishId is invalid.");
                }
                // The model is set before the fragment is created below.
                ShuoshuoDetailListFragment.setListModel(
                        new PublishDetailListModel(publishId));
            } catch (Throwable e) {
                e.printStackTrace();
                ToastUtil.showShortText("无效的参数");
                finish();
                // Returning skips the fragment transaction, so no list is added for a bad URI.
                return;
            }
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // After a recreation the restored fragment is removed too, so only one is shown.
        if (mListFragment == null) {
            mListFragment = (ShuoshuoDetailListFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        }
        if (mListFragment != null) {
            transaction.remove(mListFragment);
            mListFragment = null;
        }
        // A new fragment is made on every call, and its arguments may be null when the intent has
        // no extras.
        mListFragment = new ShuoshuoDetailListFragment();
        mListFragment.setArguments(arguments);
        transaction.add(R.id.fragment_container, mListFragment);
        transaction.commit();
    }

    private void initHeaderView(String title) {
        getHeaderView().setTitle(title);
        // The back arrow goes through onBackPressed, so the fragment is notified the same way as
        // for the system back key.
        getHeaderView().setBackClickListener(view -> onBackPressed());
        int white = getResources().getColor(R.color.white);
        getHeaderView().getBackView().setImageTintList(ColorStateList.valueOf(white));
        getHeaderView().getTitleView().setTextColor(white);
    }

    @Override
    public void onHandleNewIntent(Intent newIntent) {
        super.onHandleNewIntent(newIntent);
        init(newIntent);
    }

    @Override
    public void onBackPressed() {
        if (mListFragment != null) {
            // The fragment is notified before super.onBackPressed starts the default back
            // handling.
            mListFragment.onHostActivityBackPressed();
        }
        super.onBackPressed();
    }
}
