package com.weltezo.android;

import android.app.Application;

import androidx.annotation.NonNull;

import com.melbelio.easylib.base.vm.BaseViewModel;

/**
 * View model of MainActivity; the screen keeps no state of its own in it.
 */
public class MainViewModel extends BaseViewModel {
    public MainViewModel(@NonNull Application application) {
        super(application);
    }
}
