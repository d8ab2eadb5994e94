/*
 * View model for the publish-success alert that only passes the Application to BaseViewModel and
 * adds no state.
 */
package com.weltezo.android.notification.viewmodel;

import android.app.Application;

import androidx.annotation.NonNull;

import com.melbelio.easylib.base.vm.BaseViewModel;

public class PublishArticleSuccessAlertViewModel extends BaseViewModel {
    public PublishArticleSuccessAlertViewModel(@NonNull Application application) {
        super(application);
    }
}
