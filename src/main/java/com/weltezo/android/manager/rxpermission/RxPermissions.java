/*
 * Requests runtime permissions as RxJava streams from a FragmentActivity. The constructor only
 * captures the activity's fragment manager. The headless RxPermissionsFragment that actually asks
 * the system is found by tag or added on the first call to request2 or setShowRationale, and is
 * then reused. Each request yields one list of Permission, and allGrantedTransformer reduces such
 * lists to a single boolean.
 */
package com.weltezo.android.manager.rxpermission;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.ObservableTransformer;
import io.reactivex.functions.Function;

import java.util.List;

public class RxPermissions
{

    /**
     * Tag used to register the helper fragment; findFragment looks it up so an already attached
     * fragment is reused instead of a second one being added.
     */
    static final String TAG = "RxPermissions";

    @VisibleForTesting
    Lazy<RxPermissionsFragment> fragmentLazy;

    public RxPermissions(@NonNull FragmentActivity activity)
    {
        fragmentLazy = createLazyFragment(activity.getSupportFragmentManager());
    }

    /**
     * Defers the fragment lookup until a request is made; the synchronized getter caches the first
     * result, so later calls return the same fragment.
     */
    private Lazy<RxPermissionsFragment> createLazyFragment(@NonNull FragmentManager fragmentManager)
    {
        return new Lazy<RxPermissionsFragment>()
        {
            private RxPermissionsFragment fragment;

            @Override
            public RxPermissionsFragment get()
            {
                return getFragment();
            }

            public synchronized RxPermissionsFragment getFragment()
            {
                if (fragment == null)
                {
                    fragment = findOrAddFragment(fragmentManager);
                }
                return fragment;
            }
        };
    }

    private RxPermissionsFragment findOrAddFragment(@NonNull FragmentManager fragmentManager)
    {
        RxPermissionsFragment fragment = findFragment(fragmentManager);
        boolean isNewInstance = (fragment == null);
        if (isNewInstance)
        {
            fragment = new RxPermissionsFragment();
            // commitNow attaches the new fragment synchronously, so it is ready before request or
            // setShouldShowRationale is called on it right afterwards.
            fragmentManager
                    .beginTransaction()
                    .add(fragment, TAG)
                    .commitNow();
        }
        return fragment;
    }

    private RxPermissionsFragment findFragment(@NonNull FragmentManager fragmentManager)
    {
        return (RxPermissionsFragment) fragmentManager.findFragmentByTag(TAG);
    }


    /**
     * 申请权限
     *
     * @param rationale   权限说明文字
     * @param permissions 要申请的权限
     */
    public Observable<List<Permission>> request2(@NonNull String rationale, @NonNull String... permissions)
    {
        // The returned Observable does nothing until it is subscribed; the permission request
        // starts in the fragment's subscribe hook.
        return fragmentLazy.get().request(rationale, permissions);
    }

    /**
     * 是否先显示权限说明
     *
     * @param shouldShowRationale 为 true 时先显示说明
     */
    public void setShowRationale(boolean shouldShowRationale)
    {
        // The flag is stored on the shared fragment, so it affects every later request made
        // through that fragment, not only the next one.
        fragmentLazy.get().setShouldShowRationale(shouldShowRationale);
    }

    /**
     * Maps each result list to true only when every permission was granted. An empty list goes to
     * Observable.empty() instead of true or false.
     */
    public ObservableTransformer<List<Permission>, Boolean> allGrantedTransformer()
    {
        return new ObservableTransformer<List<Permission>, Boolean>()
        {
            @Override
            public ObservableSource<Boolean> apply(final Observable<List<Permission>> upstream)
            {
                return upstream.flatMap(new Function<List<Permission>, ObservableSource<Boolean>>()
                {
                    @Override
                    public ObservableSource<Boolean> apply(List<Permission> permissions) throws Exception
                    {
                        if (permissions.isEmpty())
                        {
                            return Observable.empty();
                        }
                        // Stops at the first denied entry: with results granted, denied, granted,
                        // the loop returns false on the second.
                        for (Permission permission : permissions)
                        {
                            if (!permission.granted)
                            {
                                return Observable.just(false);
                            }
                        }
                        return Observable.just(true);
                    }
                });
            }
        };
    }

    @FunctionalInterface
    public interface Lazy<V>
    {
        V get();
    }

}
