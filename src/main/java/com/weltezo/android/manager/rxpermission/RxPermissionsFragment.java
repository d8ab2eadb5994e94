/*
 * Headless fragment that issues permission requests and routes their results back to RxJava
 * subscribers. Each subscription to request picks an unused request code and stores its subject in
 * mSubjects under that code. It then asks for the permissions either through EasyPermissions with
 * a rationale or directly. onRequestPermissionsResult finds the subject by code, removes it, emits
 * a single list of Permission and completes.
 */
package com.weltezo.android.manager.rxpermission;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import pub.devrel.easypermissions.EasyPermissions;

public class RxPermissionsFragment extends Fragment
{

    /**
     * Pending requests keyed by request code; an entry lives from subscription until its result
     * arrives.
     */
    private SparseArray<PublishSubject<List<Permission>>> mSubjects = new SparseArray<>();
    private boolean shouldShowRationale = true;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Keeps this instance across activity recreation, so the subjects in mSubjects can still
        // be answered.
        setRetainInstance(true);
    }

    public void setShouldShowRationale(boolean shouldShowRationale)
    {
        this.shouldShowRationale = shouldShowRationale;
    }

    /**
     * @param rationale   权限说明文字
     * @param permissions 要申请的权限
     */
    public Observable<List<Permission>> request(@NonNull final String rationale, @NonNull final String... permissions)
    {

        final PublishSubject<List<Permission>> subject = PublishSubject.create();

        return subject.doOnSubscribe(new Consumer<Disposable>()
        {
            @Override
            public void accept(Disposable disposable) throws Exception
            {
                // A code is drawn per subscription, so no request is sent until someone
                // subscribes.
                final int requestCode = generateRequestCode();

                mSubjects.put(requestCode, subject);

                if (shouldShowRationale)
                {
                    EasyPermissions.requestPermissions(RxPermissionsFragment.this, rationale, requestCode, permissions);
                }
                else requestPermissions(permissions, requestCode);
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        final PublishSubject<List<Permission>> subject = mSubjects.get(requestCode);

        // Results for codes not started here, or already answered, are ignored.
        if (subject == null) return;

        // Removed before emitting, so the code can be drawn again by generateRequestCode.
        mSubjects.remove(requestCode);

        List<Permission> permissionList = new ArrayList<>();

        for (int i = 0; i < permissions.length; i++)
        {
            // grantResults is read in step with permissions, one result per index.
            final boolean granted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
            final Permission permission = new Permission(
                    permissions[i],
                    granted,
                    shouldShowRequestPermissionRationale(permissions[i])
            );
            permissionList.add(permission);
        }

        subject.onNext(permissionList);
        subject.onComplete();
    }

    private int generateRequestCode()
    {
        Random random = new Random();

        int requestCode = 0;

        do
        {
            // Picks from 0 to 65535 and retries while that code is still pending, so two live
            // requests never share a code.
            requestCode = random.nextInt(65536);
        }
        while (mSubjects.get(requestCode) != null);

        return requestCode;
    }
}
