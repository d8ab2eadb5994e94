/*
 * Activity that hosts one DetailListFragment in fragment_container behind a transparent status
 * bar. On creation it reuses a fragment already restored into the container, or otherwise creates
 * one from the launching intent's extras and data Uri. Later intents are forwarded to that
 * fragment.
 */
package com.draratro.android.slidelist;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.statusbar.util.StatusBarHelper;
import com.weltezo.android.widget.parallaxbacklayout.ParallaxBack;
import com.draratro.android.R;

/**
 * description: 承载DetailListFragment的Activity
 */
@ParallaxBack
public class DetailListActivity extends AppCompatActivity {

    /** Fragment界面 */
    private DetailListFragment mDetailListFragment;
    
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        StatusBarHelper.setTransparentStatusBar(this, true);

        setContentView(R.layout.activity_empty);
        ensureInitDetailListFragment(getIntent());
    }

    /** 初始化DetailListFragment */
    private void ensureInitDetailListFragment(Intent intent) {
        // The field is null after the activity is recreated, so the fragment manager is checked
        // first; this keeps a second fragment from being added over the one restored from saved
        // state.
        if (mDetailListFragment == null) {
            mDetailListFragment = (DetailListFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        }
        if(mDetailListFragment == null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            mDetailListFragment = new DetailListFragment();
            mDetailListFragment.setArguments(intent.getExtras());
            mDetailListFragment.setUriData(intent.getData());
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(R.id.fragment_container, mDetailListFragment);
            transaction.commit();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent goes to the existing fragment instead of creating another.
        if (mDetailListFragment != null) {
            mDetailListFragment.onHandleNewIntent(intent);
        }
    }
}
