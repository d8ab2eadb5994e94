/*
 * Shows a tag detail screen as one fragment in a container, with the fragment's arguments built
 * from the intent extras plus, for deep links, a tag id read from the URI's "id" parameter.
 * onHandleNewIntent creates the fragment when none is held and otherwise passes fresh arguments to
 * the existing one. Back presses reach the fragment before the activity.
 */
package com.draratro.android.module.category;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentTransaction;

import com.weltezo.android.polo.HashTagInfo;
import com.weltezo.android.util.DeepLinkRouter;
import com.draratro.android.R;
import com.draratro.android.base.WeltezoBaseActivity;
import com.draratro.android.stat.utextend.ExposureTracker;

/**
 * @desc 话题标签详情
 */
public class TagDetailActivity extends WeltezoBaseActivity<TagDetailViewModel> {

    /**
     * A sample deep link in the form getBundle parses, giving tag id 20.
     */
    public static final String TEST_ROUTER_URL = "draratro://tag?id=20";

    private TagDetailFragment mTagDetailFragment;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ExposureTracker.getInstance().attach(this);

    }


    @Override
    public void onHandleNewIntent(Intent intent) {
        super.onHandleNewIntent(intent);
        // No fragment yet means build one; otherwise the existing fragment is reused with the new
        // arguments.
        if (mTagDetailFragment == null) {
            initFragment();
        } else {
            mTagDetailFragment.updateArguments(getBundle());
        }
    }

    private void initFragment() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // After a recreation the restored fragment is removed too, so only one is shown.
        if (mTagDetailFragment == null) {
            mTagDetailFragment = (TagDetailFragment) getSupportFragmentManager().findFragmentById(R.id.fl_fragment_container);
        }
        if (mTagDetailFragment != null) {
            transaction.remove(mTagDetailFragment);
            mTagDetailFragment = null;
        }
        mTagDetailFragment = new TagDetailFragment();
        mTagDetailFragment.setArguments(getBundle());

        transaction.add(R.id.fl_fragment_container, mTagDetailFragment);
        // commitAllowingStateLoss avoids the exception from committing after the state is saved,
        // but the change can then be lost on restore.
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void onBackPressed() {
        // The fragment handles back first, and true keeps the activity open; the fragment must
        // already exist here.
        if (mTagDetailFragment.onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private Bundle getBundle() {
        Bundle bundle = getExtraSafe();
        Uri uri = getIntent().getData();
        if (uri != null) {
            // A missing id defaults to "0", and a non-numeric one such as "abc" also ends as 0,
            // while "20" gives 20. The result replaces any "extra_tag_info" in the extras.
            String tagId = DeepLinkRouter.getStringParam(uri, "id", "0");
            HashTagInfo info = new HashTagInfo();
            try {
                info.id = Integer.valueOf(tagId);
            } catch (NumberFormatException e) {
                info.id = 0;
            }
            info.name = "";
            bundle.putParcelable("extra_tag_info", info);
        }
        return bundle;
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.activity_tag_detail;
    }

    @Override
    protected boolean showDefaultHeaderView() {
        return false;
    }

}
